/*
 * Describes a save branch's current head: its state, head and last-known-good snapshot ids,
 * revision and update time. Construction rejects a negative revision and an update time that fails
 * requireEpochMillis.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.SaveSnapshotId

data class SaveBranchHead(
    val branchName: SaveBranchName,
    private val state: SaveBranchState,
    val headSnapshotId: SaveSnapshotId?,
    private val lastKnownGoodSnapshotId: SaveSnapshotId?,
    val revision: Long,
    private val updatedAtEpochMillis: Long,
) {
  init {
    require(revision >= 0L)
    requireEpochMillis(updatedAtEpochMillis)
  }
}
