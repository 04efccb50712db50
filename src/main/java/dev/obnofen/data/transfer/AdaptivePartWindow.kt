/*
 * Adjusts how many parts move at once, up to maximum, from throughput samples. record compares
 * each sample with a smoothed speed: under 75% halves the window and starts a two-sample cooldown,
 * while two samples at 90% or better raise it by one on trial. The next sample keeps that step, or
 * reverts it with cooldown when under 90% of the pre-trial speed. onFailure also halves the window
 * and forgets speed history.
 */
package dev.obnofen.data.transfer

internal class AdaptivePartWindow(
    private val maximum: Int,
    initialWindow: Int = maximum,
) {
    @Volatile
    var current = initialWindow.coerceAtMost(maximum)
        private set
    private var previousBytesPerSecond: Double? = null
    private var stableBatches = 0
    private var cooldownBatches = 0
    private var trialBaseline: Double? = null
    private var trialPreviousWindow: Int = 0

    init {
        require(maximum in 1..16)
    }

    @Synchronized
    fun record(bytes: Long, durationNanos: Long) {
        if (bytes <= 0L || durationNanos <= 0L) return
        val bytesPerSecond = bytes.toDouble() * 1_000_000_000.0 / durationNanos.toDouble()
        val previous = previousBytesPerSecond
        val trial = trialBaseline
        when {
            trial != null -> {
                if (bytesPerSecond < trial * 0.90) {
                    current = trialPreviousWindow
                    cooldownBatches = 2
                }
                trialBaseline = null
                stableBatches = 0
            }
            previous != null -> {
                when {
                    bytesPerSecond < previous * 0.75 -> {
                        current = (current / 2).coerceAtLeast(1)
                        stableBatches = 0
                        cooldownBatches = 2
                    }
                    // During cooldown, a sample that is not a sharp drop only counts down, so no
                    // growth streak builds.
                    cooldownBatches > 0 -> cooldownBatches--
                    bytesPerSecond >= previous * 0.90 -> {
                        stableBatches++
                        if (stableBatches >= 2 && current < maximum) {
                            trialBaseline = previous
                            trialPreviousWindow = current
                            current = minOf(maximum, current + 1)
                            stableBatches = 0
                        }
                    }
                    else -> stableBatches = 0
                }
            }
        }
        // Smoothed speed, e.g. old 100 and sample 40 give 82; the first sample is taken as it is.
        previousBytesPerSecond = previous?.let { old ->
            old * 0.70 + bytesPerSecond * 0.30
        } ?: bytesPerSecond
    }

    @Synchronized
    fun onFailure() {
        current = (current / 2).coerceAtLeast(1)
        previousBytesPerSecond = null
        trialBaseline = null
        stableBatches = 0
        cooldownBatches = 2
    }
}
