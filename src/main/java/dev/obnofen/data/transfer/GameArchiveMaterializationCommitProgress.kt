package dev.obnofen.data.transfer

/** Progress of the archive commit within its current phase. */
data class GameArchiveMaterializationCommitProgress(
    val phase: GameArchiveMaterializationCommitPhase,
    val completedBytes: Long,
    val totalBytes: Long,
    val completedItems: Int,
    val totalItems: Int,
) {
    init {
        // Completed counts must stay within 0..total, so a zero total forces completed to zero.
        require(totalBytes >= 0 && completedBytes in 0..totalBytes)
        require(totalItems >= 0 && completedItems in 0..totalItems)
    }
}
