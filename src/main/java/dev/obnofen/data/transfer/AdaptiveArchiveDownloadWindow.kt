/*
 * Sets how many Archive object downloads may run together, starting at the maximum and moving in
 * steps of two. record compares complete batches with a smoothed reference speed: three slow
 * batches in a row narrow the window, four stable ones widen it, and onFailure narrows it at once.
 * Any change clears the samples, so the next batch is warmup and the one after sets a new
 * reference.
 */
package dev.obnofen.data.transfer

/** Adaptive concurrency window for Archive object downloads. */
internal class AdaptiveArchiveDownloadWindow(private val maximum: Int) {
    /**
     * Shrinking stops here; a maximum of 2 gives a floor of 2.
     */
    private val minimum = minOf(4, maximum)

    @Volatile
    var current = maximum
        private set

    private var referenceSpeed: Double? = null
    private var skipWarmup = true
    private var stableBatches = 0
    private var slowBatches = 0

    init {
        require(maximum in 1..24)
    }

    @Synchronized
    fun beginObject() = Unit

    /** Only complete batches are sampled; the first one after a reset is skipped as warmup. */
    @Synchronized
    fun record(bytes: Long, durationNanos: Long, completeBatch: Boolean) {
        if (!completeBatch || bytes <= 0L || durationNanos <= 0L) return
        if (skipWarmup) {
            skipWarmup = false
            return
        }
        val speed = bytes.toDouble() * 1_000_000_000.0 / durationNanos.toDouble()
        val best = referenceSpeed
        if (best == null) {
            referenceSpeed = speed
            return
        }
        when {
            // Below 60% of the reference is slow, e.g. reference 10 MB/s and sample 5 MB/s; slow
            // batches leave the reference unchanged.
            speed < best * 0.60 -> {
                slowBatches++
                stableBatches = 0
                if (slowBatches >= 3) {
                    current = maxOf(minimum, current - 2)
                    resetSamples()
                }
            }
            else -> {
                slowBatches = 0
                stableBatches = if (speed >= best * 0.85) stableBatches + 1 else 0
                referenceSpeed = best * 0.80 + speed * 0.20
                if (stableBatches >= 4 && current < maximum) {
                    current = minOf(maximum, current + 2)
                    resetSamples()
                }
            }
        }
    }

    @Synchronized
    fun onFailure() {
        current = maxOf(minimum, current - 2)
        resetSamples()
    }

    private fun resetSamples() {
        referenceSpeed = null
        skipWarmup = true
        stableBatches = 0
        slowBatches = 0
    }
}
