/*
 * Holds the metadata of one exported save snapshot and rejects invalid values at construction: a
 * soft-deleted state, a non-positive server revision, out-of-range byte or file counts, and more
 * than 64 or duplicate parent ids.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.Sha256Digest

public data class SaveExportSnapshot(
  public val snapshotId: SaveSnapshotId,
  public val branchName: SaveBranchName,
  public val state: SaveSnapshotState,
  public val health: SaveSnapshotHealth,
  public val serverRevision: Long,
  public val manifestSha256: Sha256Digest,
  public val totalBytes: Long,
  public val fileCount: Int,
  public val parentSnapshotIds: List<SaveSnapshotId>,
  private val sourceDeviceId: String,
  public val createdAtEpochMillis: Long,
) {
  init {
    require(state != SaveSnapshotState.SOFT_DELETED)
    // Byte totals are capped at 2^50.
    require(serverRevision > 0L && totalBytes in 0..1_125_899_906_842_624L && fileCount in 1..100_000)
    // Duplicate parent ids are found by comparing the distinct count with the list size.
    require(
      parentSnapshotIds.size <= 64 && parentSnapshotIds.distinct().size == parentSnapshotIds.size
    )
    requirePrincipalId("Source device id", sourceDeviceId)
    requireEpochMillis(createdAtEpochMillis)
  }
}
