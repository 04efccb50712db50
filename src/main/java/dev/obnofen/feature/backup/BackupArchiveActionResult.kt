/*
 * Result of an archive action: acknowledged, or rejected with a BackupIssue.
 */
package dev.obnofen.feature.backup

sealed interface BackupArchiveActionResult {
    data object Acknowledged : BackupArchiveActionResult
    data class Rejected(val issue: BackupIssue) : BackupArchiveActionResult
}
