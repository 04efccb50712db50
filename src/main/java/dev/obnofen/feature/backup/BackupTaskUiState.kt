/*
 * Pairs a transfer task with the actions it allows and with optional display, size, speed and live
 * telemetry data for the task screen.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.task.TaskLiveTelemetry
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskKind

data class BackupTaskUiState(
    val task: TransferTask,
    val availableActions: Set<BackupTaskAction>,
    val displayName: String? = null,
    val coverUrl: String? = null,
    /** 任务总字节数。 */
    val totalBytes: Long? = null,
    val speedBytesPerSec: Long? = null,
    val liveTelemetry: TaskLiveTelemetry? = null,
) {
    /**
     * Game archive uploads and save uploads count as uploads.
     */
    val isUpload: Boolean get() = task.kind == TransferTaskKind.GAME_ARCHIVE_UPLOAD || task.kind == TransferTaskKind.SAVE_UPLOAD
    /**
     * Archive restores count as downloads along with save downloads; any other kind makes both
     * flags false.
     */
    val isDownload: Boolean get() = task.kind == TransferTaskKind.GAME_ARCHIVE_RESTORE || task.kind == TransferTaskKind.SAVE_DOWNLOAD
}
