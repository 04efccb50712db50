/*
 * Pairs a manifest with health evidence and checks, on construction, that both refer to the same
 * snapshot id and that any health check time is not earlier than the snapshot's creation time.
 */
package dev.obnofen.core.backup.save

class SaveSnapshotRecord(
    val manifest: SaveSnapshotManifest,
    val health: SaveSnapshotHealth,
) {
    init {
        require(manifest.snapshotId == health.snapshotId) {
            "Save manifest and health evidence refer to different snapshots"
        }
        // A null check time skips the ordering rule, and a time equal to the creation time passes.
        health.checkedAtEpochMillis?.let {
            require(it >= manifest.createdAtEpochMillis) {
                "Save health evidence cannot predate its snapshot"
            }
        }
    }

    override fun equals(other: Any?): Boolean =
        other is SaveSnapshotRecord &&
            manifest == other.manifest &&
            health == other.health

    override fun hashCode(): Int =
        31 * manifest.hashCode() + health.hashCode()

    override fun toString(): String =
        "SaveSnapshotRecord(manifest=$manifest, health=$health)"
}
