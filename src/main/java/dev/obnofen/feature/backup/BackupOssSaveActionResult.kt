package dev.obnofen.feature.backup

/**
 * Outcome of an OSS save request: acknowledged, or rejected with a BackupIssue.
 */
sealed interface BackupOssSaveActionResult {
    data object Acknowledged : BackupOssSaveActionResult

    data class Rejected(val issue: BackupIssue) : BackupOssSaveActionResult
}
