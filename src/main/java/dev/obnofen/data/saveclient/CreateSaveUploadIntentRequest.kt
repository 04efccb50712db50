/*
 * Validates an upload intent request: the expected head revision must be non-negative, and the
 * parent snapshot id may be null.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.SaveSnapshotId

data class CreateSaveUploadIntentRequest(
    val branchName: SaveBranchName,
    val expectedHeadRevision: Long,
    val parentSnapshotId: SaveSnapshotId?,
    val quarantineRequested: Boolean,
    val manifest: SaveSnapshotManifestRequest,
) {
    init {
        require(expectedHeadRevision >= 0)
    }
}
