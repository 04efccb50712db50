/*
 * Routes an archive action to delete or download; only downloads receive the destination
 * selection.
 */
package dev.obnofen.feature.backup

suspend fun BackupViewModel.runArchiveActionResult(
    delete: Boolean,
    archive: CloudGameArchiveUi,
    destinationSelectionId: String?,
): BackupArchiveActionResult = if (delete) controlArchiveDelete(archive) else controlArchiveDownload(archive, destinationSelectionId)
