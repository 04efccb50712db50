package dev.obnofen.data.transfer

/** Port that materializes an archive restore request. */
interface GameArchiveMaterializationPort {
    /**
     * Suspends; the outcome is Completed with a receipt or Failed with a code.
     */
    suspend fun materialize(
        request: GameArchiveMaterializationRequest,
    ): GameArchiveMaterializationResult
}
