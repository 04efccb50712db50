/*
 * Lists the commands a transfer task can receive, some carrying data: a wait reason, a checkpoint,
 * a cancel disposition or a failure code.
 */
package dev.obnofen.core.backup.task

sealed interface TransferCommand {
    data object Start : TransferCommand
    data class Wait(val reason: TransferWaitReason) : TransferCommand
    data object Advance : TransferCommand
    data class RecordCheckpoint(val checkpoint: TransferCheckpoint) : TransferCommand
    data object Pause : TransferCommand
    data object Resume : TransferCommand
    data class Cancel(val disposition: CancelDisposition) : TransferCommand
    /**
     * retryable is set per command, alongside the code's own retryMayBeAllowed flag.
     */
    data class Fail(
        val code: TransferFailureCode,
        val retryable: Boolean,
    ) : TransferCommand
    data object Retry : TransferCommand
}
