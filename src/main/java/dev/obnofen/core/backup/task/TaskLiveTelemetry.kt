/*
 * One snapshot of a transfer task's live progress, stored per task by TaskLiveTelemetryRegistry.
 */
package dev.obnofen.core.backup.task

/**
 * The timestamp default is taken at construction, so copy() keeps the old time unless it is passed
 * again.
 */
data class TaskLiveTelemetry(
    val stage: TransferStage,
    val detailMessage: String = "",
    val progressFraction: Float = 0f,
    val processedBytes: Long = 0,
    val totalTargetBytes: Long = 0,
    val speedBytesPerSec: Long = 0,
    val etaSeconds: Long = 0,
    val updatedAtEpochMillis: Long = System.currentTimeMillis(),
    /** 仅 archive_upload 阶段由推进器上报；缺失时禁止从字节猜测高阶段。 */
    val archiveUploadPhase: ArchiveUploadLivePhase? = null
)
