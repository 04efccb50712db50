/*
 * Ties a deferred-upload descriptor, identified by task, game and request digest, to the digest of
 * the manifest object stored for it. create copies those three identity fields from a descriptor,
 * and matches later compares a descriptor against the same three.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.model.GameId

internal data class GameArchiveUploadManifestBinding internal constructor(
    val taskId: TransferTaskId,
    val gameId: GameId,
    val descriptorRequestSha256: Sha256Digest,
    val manifestObjectSha256: Sha256Digest,
) {
    init {
        // Decoding also goes through this constructor, so a stored record holding the deferred
        // marker is rejected as well.
        require(manifestObjectSha256 != DEFERRED_UPLOAD_MANIFEST_SHA256) {
            "A deferred digest cannot bind an upload manifest"
        }
    }

    /**
     * manifestObjectSha256 plays no part here, and a descriptor without a deferred manifest never
     * matches even when all its ids agree.
     */
    fun matches(descriptor: GameArchiveOperationDescriptor): Boolean =
        descriptor.hasDeferredUploadManifest &&
            taskId == descriptor.taskId &&
            gameId == descriptor.gameId &&
            descriptorRequestSha256 == descriptor.requestSha256

    companion object {
        fun create(
            descriptor: GameArchiveOperationDescriptor,
            manifestObjectSha256: Sha256Digest,
        ): GameArchiveUploadManifestBinding {
            require(descriptor.hasDeferredUploadManifest) {
                "Only deferred upload descriptors use an external manifest binding"
            }

            return GameArchiveUploadManifestBinding(
                taskId = descriptor.taskId,
                gameId = descriptor.gameId,
                descriptorRequestSha256 = descriptor.requestSha256,
                manifestObjectSha256 = manifestObjectSha256,
            )
        }
    }
}
