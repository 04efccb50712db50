/*
 * Outcome of GameArchiveMaterializationPort.materialize: Completed carries the receipt, and Failed
 * carries a failure code and whether it is marked retryable.
 */
package dev.obnofen.data.transfer

sealed interface GameArchiveMaterializationResult {
    data class Completed(
        val receipt: GameArchiveMaterializationReceipt,
    ) : GameArchiveMaterializationResult

    data class Failed(
        val code: GameArchiveMaterializationFailureCode,
        val retryable: Boolean,
    ) : GameArchiveMaterializationResult
}
