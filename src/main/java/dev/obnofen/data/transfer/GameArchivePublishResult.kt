/*
 * Models the outcome of publishing a game archive: either a success holding the card index with
 * every uploaded remote object it depends on, or a failure wrapping its cause.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.game.GameArchiveCardIndex
import dev.obnofen.core.backup.provider.RemoteArchiveObject

sealed interface GameArchivePublishResult {
    data class Published(
        val index: GameArchiveCardIndex,
        private val completion: GameArchiveCompletionRecord,
        private val archivedObjects: Map<dev.obnofen.core.backup.ArchiveObjectId, RemoteArchiveObject>,
        private val manifestObject: RemoteArchiveObject,
        private val completionObject: RemoteArchiveObject,
        val indexObject: RemoteArchiveObject,
    ) : GameArchivePublishResult {
        /**
         * Building a Published result throws IllegalArgumentException unless every archived
         * object, the manifest, the completion object and the index object report
         * verifiedForLocalRelease.
         */
        init {
            require(archivedObjects.values.all(RemoteArchiveObject::verifiedForLocalRelease))
            require(manifestObject.verifiedForLocalRelease && completionObject.verifiedForLocalRelease)
            require(indexObject.verifiedForLocalRelease)
        }
    }

    data class Failed(
        val failure: GameArchivePublishFailure,
    ) : GameArchivePublishResult
}
