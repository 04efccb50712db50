package dev.obnofen.data.transfer

/** Outcome of materializing a single archive object. */
sealed interface GameArchiveObjectMaterializationResult {
    /**
     * Per-object counterpart of the archive result; Applied carries no receipt.
     */
    data object Applied : GameArchiveObjectMaterializationResult
    data class Failed(
        val code: GameArchiveMaterializationFailureCode,
        val retryable: Boolean,
    ) : GameArchiveObjectMaterializationResult
}
