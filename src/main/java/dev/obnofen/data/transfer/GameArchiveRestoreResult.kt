/*
 * A restore ends as either Restored or Failed, and the sealed interface lets a when expression
 * cover both cases.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.archive.ArchiveManifest

sealed interface GameArchiveRestoreResult {
    /**
     * Only manifest can be read from outside, but the three private properties still count in
     * equals, hashCode and toString.
     */
    data class Restored(
        val manifest: ArchiveManifest,
        private val completion: GameArchiveCompletionRecord,
        private val receipt: GameArchiveMaterializationReceipt,
        private val storedObjects: Map<ArchiveObjectId, VerifiedStoredArchiveObject>,
    ) : GameArchiveRestoreResult

    data class Failed(val failure: GameArchiveRestoreFailure) : GameArchiveRestoreResult
}
