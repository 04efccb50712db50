/*
 * Result of opening an incremental restore session: a ready session to drive, or a failure code
 * with a flag saying whether retrying may help.
 */
package dev.obnofen.data.transfer

sealed interface GameArchiveIncrementalMaterializationOpenResult {
    data class Ready(
        val session: GameArchiveIncrementalMaterializationSession,
    ) : GameArchiveIncrementalMaterializationOpenResult

    data class Failed(
        val code: GameArchiveMaterializationFailureCode,
        val retryable: Boolean,
    ) : GameArchiveIncrementalMaterializationOpenResult
}
