/*
 * Carried by TransferCommand.Cancel to say what cancelling should do.
 */
package dev.obnofen.core.backup.task

/** 取消非终态后的恢复语义：保留继续进度，或托管清理自有数据后再进入终态。 */
enum class CancelDisposition {
    KEEP_PROGRESS,
    REQUEST_CLEANUP_OWNED_STAGING
}
