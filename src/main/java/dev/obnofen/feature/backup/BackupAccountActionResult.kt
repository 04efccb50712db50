/*
 * Result of a backup account action: signed out locally, acknowledged, or rejected with an issue.
 */
package dev.obnofen.feature.backup

sealed interface BackupAccountActionResult {
    data object SignedOutLocally : BackupAccountActionResult
    data object Acknowledged : BackupAccountActionResult
    data class Rejected(val issue: BackupIssue) : BackupAccountActionResult
}
