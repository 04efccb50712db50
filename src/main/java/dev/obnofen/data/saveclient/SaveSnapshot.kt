/*
 * Describes one snapshot of a vault branch and checks its invariants on construction, throwing
 * IllegalArgumentException when any of them fails.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.SaveVaultId

data class SaveSnapshot(
    val snapshotId: SaveSnapshotId,
    val vaultId: SaveVaultId,
    val branchName: SaveBranchName,
    val state: SaveSnapshotState,
    val health: SaveSnapshotHealth,
    val serverRevision: Long,
    val totalBytes: Long,
    val fileCount: Int,
    val parentSnapshotIds: List<SaveSnapshotId>,
    val locked: Boolean,
    val retentionClass: SaveRetentionClass,
    val createdAtEpochMillis: Long,
    val deletedAtEpochMillis: Long?,
) {
    init {
        require(serverRevision > 0)
        // Upper bound is 2^50 bytes.
        require(totalBytes in 0..1_125_899_906_842_624L)
        require(fileCount in 1..100_000)
        require(parentSnapshotIds.size <= 64)
        // Duplicate parents fail: for [a, a], distinct has size 1, not 2.
        require(parentSnapshotIds.distinct().size == parentSnapshotIds.size)
        requireEpochMillis(createdAtEpochMillis)
        // A deletion time, when present, must pass the epoch check and must not precede the
        // creation time.
        deletedAtEpochMillis?.let {
            requireEpochMillis(it)
            require(it >= createdAtEpochMillis)
        }
        // A deletion time is present exactly when the state is SOFT_DELETED.
        require((state == SaveSnapshotState.SOFT_DELETED) == (deletedAtEpochMillis != null))
        // LOCKED and LEGAL_HOLD retention require locked to be true.
        require(retentionClass == SaveRetentionClass.STANDARD || locked)
    }
}
