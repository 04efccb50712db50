/*
 * Derives the file name stem under which one upload or restore operation is stored. A slot holds a
 * kind, a game id, an optional backup id and a task id. fileStem serialises them in a fixed order,
 * hashes the bytes with SHA-256 and prefixes the lowercase kind name, so equal fields always give
 * the same name. The factories enforce the upload or restore shape, and matches checks whether a
 * decoded descriptor belongs to the slot.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.model.GameId
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.Locale

/** Identifies the persisted record slot of one upload or restore operation. */
internal data class GameArchiveOperationSlot private constructor(
    private val kind: GameArchiveOperationKind,
    private val gameId: GameId,
    private val backupId: BackupId?,
    private val taskId: TransferTaskId,
) {
    /**
     * Uploads are keyed without a backup id and restores with one; any other combination throws
     * IllegalArgumentException from the private constructor.
     */
    init {
        require(
            when (kind) {
                GameArchiveOperationKind.UPLOAD -> backupId == null
                GameArchiveOperationKind.RESTORE -> backupId != null
            },
        ) { "Upload slots omit backup ids; restore slots require real backup ids" }
    }

    /**
     * Recomputed on each access. The hashed layout is format tag 2, the kind code, then each id as
     * a length-prefixed UTF-8 string, with -1 for an absent backup id; an upload therefore yields
     * "upload-" followed by the digest text. An empty id, or one over its byte limit, throws from
     * writeBoundedText.
     */
    val fileStem: String
        get() {
            val canonicalBytes = ByteArrayOutputStream().use { bytes ->
                DataOutputStream(bytes).use { data ->
                    data.writeInt(2)
                    data.writeInt(kind.wireValue)
                    data.writeBoundedText(gameId.value, maximumBytes = 64)
                    data.writeNullableBoundedText(backupId?.value, maximumBytes = 128)
                    data.writeBoundedText(taskId.value, maximumBytes = 128)
                }
                bytes.toByteArray()
            }
            return "${kind.name.lowercase(Locale.ROOT)}-${Sha256Digest.ofBytes(canonicalBytes).value}"
        }

    companion object {
        fun upload(
            gameId: GameId,
            taskId: TransferTaskId,
        ): GameArchiveOperationSlot =
            GameArchiveOperationSlot(
                GameArchiveOperationKind.UPLOAD,
                gameId,
                null,
                taskId,
            )

        fun restore(
            gameId: GameId,
            backupId: BackupId,
            taskId: TransferTaskId,
        ): GameArchiveOperationSlot =
            GameArchiveOperationSlot(
                GameArchiveOperationKind.RESTORE,
                gameId,
                backupId,
                taskId,
            )

        fun forDescriptor(descriptor: GameArchiveOperationDescriptor): GameArchiveOperationSlot =
            when (descriptor.kind) {
                GameArchiveOperationKind.UPLOAD ->
                    upload(descriptor.gameId, taskId = descriptor.taskId)
                GameArchiveOperationKind.RESTORE ->
                    restore(
                        descriptor.gameId,
                        descriptor.backupId,
                        taskId = descriptor.taskId,
                    )
            }

        /**
         * Gives the same slot, and so the same fileStem and lock file, as forDescriptor on the
         * same upload descriptor; it only adds the deferred-manifest precondition.
         */
        fun forDeferredUpload(
            descriptor: GameArchiveOperationDescriptor,
        ): GameArchiveOperationSlot {
            require(descriptor.hasDeferredUploadManifest) {
                "Only deferred upload descriptors have a manifest binding slot"
            }
            return upload(descriptor.gameId, descriptor.taskId)
        }
    }

    /**
     * For uploads the backup id is not compared, because upload slots carry none.
     */
    fun matches(descriptor: GameArchiveOperationDescriptor): Boolean =
        kind == descriptor.kind &&
            gameId == descriptor.gameId &&
            when (kind) {
                GameArchiveOperationKind.UPLOAD ->
                    taskId == descriptor.taskId
                GameArchiveOperationKind.RESTORE ->
                    backupId == descriptor.backupId && taskId == descriptor.taskId
            }
}
