/*
 * Models where a transfer task stands in its lifecycle; the interface is sealed, so a when over it
 * can be exhaustive without an else branch.
 */
package dev.obnofen.core.backup.task

public sealed interface TransferTaskState {
    public data object Queued : TransferTaskState
    public data class Active(public val stage: TransferStage) : TransferTaskState
    public data class Waiting(
        public val reason: TransferWaitReason,
        public val resumeStage: TransferStage,
    ) : TransferTaskState

    public data class Paused(public val resumeStage: TransferStage) : TransferTaskState
    public data object Succeeded : TransferTaskState
    public data class FailedActionRequired(
        public val code: TransferFailureCode,
        public val retryable: Boolean,
        public val resumeStage: TransferStage,
    ) : TransferTaskState {
        /**
         * A retryable value of false is always accepted; true is rejected unless the failure code
         * reports retryMayBeAllowed.
         */
        init {
            require(!retryable || code.retryMayBeAllowed) { "This failure class cannot be marked retryable" }
        }
    }

    public data class Cancelled(public val disposition: CancelDisposition) : TransferTaskState
}
