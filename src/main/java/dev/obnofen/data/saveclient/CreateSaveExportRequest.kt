/*
 * Validates an export request: 1 to 100 distinct snapshot ids, format version 1 only.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.SaveSnapshotId

class CreateSaveExportRequest(snapshotIds: List<SaveSnapshotId>, val formatVersion: Int = 1) {
    val snapshotIds: List<SaveSnapshotId> = snapshotIds.immutableList()

    init {
        // Checks the stored list, not the argument; [a, a] fails because distinct() leaves one.
        require(
            this.snapshotIds.size in 1..100 &&
                this.snapshotIds.distinct().size == this.snapshotIds.size,
        )
        require(formatVersion == 1)
    }
}
