/*
 * Holds an immutable, validated snapshot of one archive object's upload or download progress. The
 * init block rejects any field combination that breaks the byte ranges, the per-unit digest count,
 * the direction rules or the binding to the provider scope, so every instance is internally
 * consistent. Because copy calls the same constructor, each copied state is checked again. The two
 * factory functions build the starting PREPARED state with zero progress and revision 0.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.ArchiveProviderId
import dev.obnofen.core.backup.provider.ArchiveUploadSessionCheckpoint
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.RemoteArchiveObject

data class ArchiveObjectTransferCheckpoint internal constructor(
    val schemaVersion: Int = 1,
    val taskId: TransferTaskId,
    val direction: ArchiveObjectTransferDirection,
    val providerId: ArchiveProviderId,
    val scope: ProviderArchiveScope,
    val context: ProviderRequestContext,
    val localBindingId: String,
    val objectKey: PortableRelativePath,
    val sizeBytes: Long,
    val sha256: Sha256Digest,
    val phase: ArchiveObjectTransferPhase,
    val unitBytes: Long,
    val confirmedBytes: Long,
    val highWaterBytes: Long,
    val confirmedUnitSha256: List<Sha256Digest> = emptyList(),
    val uploadSession: ArchiveUploadSessionCheckpoint? = null,
    val remoteObject: RemoteArchiveObject? = null,
    val revision: Long,
    val updatedAtEpochMillis: Long,
) {
    init {
        require(schemaVersion == 1) {
            "Unsupported archive transfer checkpoint"
        }
        require(providerId == scope.providerId) {
            "Checkpoint provider and scope do not match"
        }
        // The id must be 8 to 192 characters long: an ASCII letter or digit first, then letters,
        // digits, dots, underscores, colons or hyphens.
        require(Regex("[A-Za-z0-9][A-Za-z0-9._:-]{7,191}").matches(localBindingId)) {
            "Checkpoint local binding id is invalid"
        }
        // Keeping unitBytes between 1 and sizeBytes means a unit never exceeds the object, and the
        // unit division below never divides by zero.
        require(sizeBytes > 0L && unitBytes in 1..sizeBytes) {
            "Checkpoint byte limits are invalid"
        }
        // This enforces 0 ≤ confirmedBytes ≤ highWaterBytes ≤ sizeBytes, so highWaterBytes may run
        // ahead of what is confirmed.
        require(confirmedBytes in 0..sizeBytes && confirmedBytes <= highWaterBytes && highWaterBytes <= sizeBytes) {
            "Checkpoint progress is invalid"
        }
        // This is ceiling division, and a partly confirmed last unit still needs its digest. With
        // unitBytes 4 and confirmedBytes 9, (8 / 4) + 1 gives 3 units; with confirmedBytes 8, (7 /
        // 4) + 1 gives 2.
        val expectedConfirmedUnits = if (confirmedBytes == 0L) {
            0
        } else {
            ((confirmedBytes - 1L) / unitBytes + 1L).toInt()
        }
        require(confirmedUnitSha256.size == expectedConfirmedUnits) {
            "Checkpoint unit digests do not cover the confirmed byte prefix"
        }
        require(revision >= 0L && updatedAtEpochMillis >= 0L) {
            "Checkpoint revision/time is invalid"
        }
        // A download must pin the remote object it reads and never carries a session. An upload
        // may hold either, both or neither.
        when (direction) {
            ArchiveObjectTransferDirection.UPLOAD -> Unit
            ArchiveObjectTransferDirection.DOWNLOAD -> {
                require(uploadSession == null) {
                    "A download checkpoint cannot contain an upload session"
                }
                require(remoteObject != null) {
                    "A download checkpoint must pin a remote object"
                }
            }
        }
        uploadSession?.let {
            require(direction == ArchiveObjectTransferDirection.UPLOAD) {
                "Only an upload checkpoint may contain an upload session"
            }
            // The session must describe exactly this object, so a resumed upload cannot continue
            // inside the session of a different object.
            require(
                it.providerId == providerId &&
                    it.scope == scope &&
                    it.objectKey == objectKey &&
                    it.sizeBytes == sizeBytes &&
                    it.sha256 == sha256,
            ) {
                "Provider upload session is not bound to its object checkpoint"
            }
        }
        remoteObject?.let {
            require(it.objectKey == objectKey && it.sizeBytes == sizeBytes) {
                "Remote object does not match its transfer checkpoint"
            }
            // A null remote SHA-256 means the hash is not known yet and is accepted. A known hash
            // must agree.
            require(it.sha256 == null || it.sha256 == sha256) {
                "Remote object SHA-256 conflicts with its transfer checkpoint"
            }
        }
        if (phase == ArchiveObjectTransferPhase.SUCCEEDED) {
            require(confirmedBytes == sizeBytes && highWaterBytes == sizeBytes) {
                "A successful checkpoint must confirm the complete object"
            }
            // Because sha256 is non-null, a missing remoteObject fails the first comparison, so
            // the remote object must be present, hash-matched and flagged verifiedForLocalRelease.
            require(remoteObject?.sha256 == sha256 && remoteObject.verifiedForLocalRelease) {
                "A successful checkpoint requires complete remote SHA-256 evidence"
            }
        }
    }

    companion object {
        /**
         * The caller declares the size and hash. No upload session or remote object exists yet,
         * and providerId is taken from the scope so that it matches by construction.
         */
        fun upload(
            taskId: TransferTaskId,
            scope: ProviderArchiveScope,
            context: ProviderRequestContext,
            localBindingId: String,
            objectKey: PortableRelativePath,
            sizeBytes: Long,
            sha256: Sha256Digest,
            unitBytes: Long,
            nowEpochMillis: Long,
        ): ArchiveObjectTransferCheckpoint =
            ArchiveObjectTransferCheckpoint(
                taskId = taskId,
                direction = ArchiveObjectTransferDirection.UPLOAD,
                providerId = scope.providerId,
                scope = scope,
                context = context,
                localBindingId = localBindingId,
                objectKey = objectKey,
                sizeBytes = sizeBytes,
                sha256 = sha256,
                phase = ArchiveObjectTransferPhase.PREPARED,
                unitBytes = unitBytes,
                confirmedBytes = 0L,
                highWaterBytes = 0L,
                confirmedUnitSha256 = emptyList(),
                revision = 0L,
                updatedAtEpochMillis = nowEpochMillis,
            )

        /**
         * Key and size come from remoteObject, so the remote-object match check passes by
         * construction. expectedSha256 must still equal any hash the remote object reports.
         */
        fun download(
            taskId: TransferTaskId,
            scope: ProviderArchiveScope,
            context: ProviderRequestContext,
            localBindingId: String,
            remoteObject: RemoteArchiveObject,
            expectedSha256: Sha256Digest,
            unitBytes: Long,
            nowEpochMillis: Long,
        ): ArchiveObjectTransferCheckpoint =
            ArchiveObjectTransferCheckpoint(
                taskId = taskId,
                direction = ArchiveObjectTransferDirection.DOWNLOAD,
                providerId = scope.providerId,
                scope = scope,
                context = context,
                localBindingId = localBindingId,
                objectKey = remoteObject.objectKey,
                sizeBytes = remoteObject.sizeBytes,
                sha256 = expectedSha256,
                phase = ArchiveObjectTransferPhase.PREPARED,
                unitBytes = unitBytes,
                confirmedBytes = 0L,
                highWaterBytes = 0L,
                confirmedUnitSha256 = emptyList(),
                remoteObject = remoteObject,
                revision = 0L,
                updatedAtEpochMillis = nowEpochMillis,
            )
    }

    /**
     * Only identifiers and progress are printed, and the session shows up only as a boolean.
     * Context, binding id, digests and the remote object are left out.
     */
    override fun toString(): String =
        "ArchiveObjectTransferCheckpoint(" +
            "taskId=$taskId, direction=$direction, providerId=$providerId, " +
            "objectKey=$objectKey, phase=$phase, confirmedBytes=$confirmedBytes, " +
            "highWaterBytes=$highWaterBytes, hasUploadSession=${uploadSession != null}, " +
            "revision=$revision" +
            ")"
}
