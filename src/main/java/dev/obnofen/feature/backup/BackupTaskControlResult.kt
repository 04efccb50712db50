/*
 * Outcome of a task control request: either acknowledged, or rejected with a BackupIssue.
 */
package dev.obnofen.feature.backup

sealed interface BackupTaskControlResult {
    data object Acknowledged : BackupTaskControlResult
    data class Rejected(val issue: BackupIssue) : BackupTaskControlResult
}
