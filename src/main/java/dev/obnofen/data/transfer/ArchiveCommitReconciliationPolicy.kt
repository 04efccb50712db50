/*
 * Holds bounded retry delays for commit reconciliation; construction rejects more than eight
 * delays, any negative delay or one over 30 seconds, and totals over 60 seconds.
 */
package dev.obnofen.data.transfer

/**
 * Delays between commit reconciliation retries.
 */
data class ArchiveCommitReconciliationPolicy(
    val retryDelaysMillis: List<Long> = listOf(250L, 750L, 1_500L),
) {
    init {
        require(retryDelaysMillis.size <= MaximumRetryDelays) { "Too many commit reconciliation retries" }
        require(retryDelaysMillis.all { it in 0L..MaximumRetryDelayMillis }) { "Commit reconciliation delay is out of bounds" }
        require(retryDelaysMillis.sum() <= MaximumTotalDelayMillis) { "Commit reconciliation total delay is out of bounds" }
    }

    /**
     * One first attempt plus one per delay, so the three default delays allow four attempts.
     */
    internal val maximumAttempts: Int
        get() = retryDelaysMillis.size + 1

    private companion object {
        private const val MaximumRetryDelays = 8
        private const val MaximumRetryDelayMillis = 30_000L
        private const val MaximumTotalDelayMillis = 60_000L
    }
}
