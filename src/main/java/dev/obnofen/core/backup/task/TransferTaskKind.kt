/*
 * Names the transfer kinds a TransferTask records in its kind field.
 */
package dev.obnofen.core.backup.task

public enum class TransferTaskKind {
    GAME_ARCHIVE_UPLOAD,
    GAME_ARCHIVE_RESTORE,
    SAVE_UPLOAD,
    SAVE_DOWNLOAD,
}
