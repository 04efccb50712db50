package dev.obnofen.data.transfer

/** Receives commit progress updates. */
interface GameArchiveMaterializationCommitObserver {
    /**
     * This does not suspend, so it cannot await work while it receives each progress value.
     */
    fun onProgress(progress: GameArchiveMaterializationCommitProgress)
}
