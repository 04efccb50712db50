package dev.obnofen.feature.backup

/**
 * Task controls; taskActions maps each one to a TransferCommand, with CANCEL keeping progress.
 */
enum class BackupTaskAction {
    PAUSE,
    RESUME,
    RETRY,
    CANCEL,
}
