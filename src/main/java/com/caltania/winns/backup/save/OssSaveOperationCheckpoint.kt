/*
 * Holds the operation id, request digest, vault, profile revision and snapshots of an upload or
 * restore. The init block checks that profileRevision is positive and that the revision fields fit
 * the kind. Any violation throws IllegalArgumentException from require.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.backup.Sha256Digest

@ConsistentCopyVisibility
internal data class OssSaveOperationCheckpoint internal constructor(
    val operationId: OssSaveOperationId,
    val requestSha256: Sha256Digest,
    val kind: OssSaveOperationKind,
    val vaultId: SaveVaultId,
    val profileRevision: Long,
    val snapshotId: SaveSnapshotId,
    val expectedHeadRevision: Long?,
    val parentSnapshotId: SaveSnapshotId?,
) {
    init {
        require(profileRevision > 0L)
        when (kind) {
            // An upload needs a head revision of zero or more, while its parent snapshot may be
            // null.
            OssSaveOperationKind.UPLOAD ->
                require(expectedHeadRevision != null && expectedHeadRevision >= 0L)
            // A restore must carry neither an expected head revision nor a parent snapshot.
            OssSaveOperationKind.RESTORE ->
                require(expectedHeadRevision == null && parentSnapshotId == null)
        }
    }
}
