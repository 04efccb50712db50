/*
 * Tracks each archive object: it still needs downloading, it has been applied and verified, or it
 * failed with a code and retry flag.
 */
package dev.obnofen.data.transfer

/** Materialization state of a single archive object. */
sealed interface GameArchiveObjectMaterializationState {
    data object NeedsDownload : GameArchiveObjectMaterializationState
    data object AppliedAndVerified : GameArchiveObjectMaterializationState
    /**
     * Uses the same failure codes as the archive-level result.
     */
    data class Failed(
        val code: GameArchiveMaterializationFailureCode,
        val retryable: Boolean,
    ) : GameArchiveObjectMaterializationState
}
