/*
 * Throttles progress emissions and estimates throughput and time left for an extraction of
 * totalTargetBytes. Callers ask shouldEmitProgress first, then pass the running byte count to
 * updateSpeedAndEta, which returns a speed and ETA pair.
 */
package com.caltania.winns.archive

internal class ExtractionRateTracker(private val totalTargetBytes: Long) {
    private val startTimeMs = System.currentTimeMillis()
    private var lastEmittedTimeMs: Long = 0L
    private var lastSampleTimeMs: Long = System.currentTimeMillis()
    private var lastSampleBytes: Long = 0L
    private var smoothedSpeedBytesPerSec: Long = 0L

    fun shouldEmitProgress(force: Boolean = false): Boolean {
        if (force) return true
        val now = System.currentTimeMillis()
        // lastEmittedTimeMs starts at 0, so the first unforced call passes; after that, at most
        // one emission is allowed every 150 ms.
        if (now - lastEmittedTimeMs >= 150L) {
            lastEmittedTimeMs = now
            return true
        }
        return false
    }

    fun updateSpeedAndEta(currentBytes: Long): Pair<Long, Long> {
        val now = System.currentTimeMillis()
        val timeDeltaMs = now - lastSampleTimeMs
        if (timeDeltaMs >= 400L) {
            val byteDelta = (currentBytes - lastSampleBytes).coerceAtLeast(0L)
            val instantaneousSpeed = (byteDelta * 1000L) / timeDeltaMs
            smoothedSpeedBytesPerSec = if (smoothedSpeedBytesPerSec == 0L) {
                instantaneousSpeed
            } else {
                ((smoothedSpeedBytesPerSec * 6) + (instantaneousSpeed * 4)) / 10
            }
            lastSampleTimeMs = now
            lastSampleBytes = currentBytes
        }
        val remainingBytes = (totalTargetBytes - currentBytes).coerceAtLeast(0L)
        val currentSpeed = if (smoothedSpeedBytesPerSec > 0L) {
            smoothedSpeedBytesPerSec
        } else {
            val totalElapsedMs = now - startTimeMs
            // Before any sample exists, fall back to the overall average once 500 ms have passed.
            if (totalElapsedMs > 500L && currentBytes > 0L) {
                (currentBytes * 1000L) / totalElapsedMs
            } else {
                0L
            }
        }
        // Below 1 KiB/s no estimate is given and -1 means unknown; e.g. 10240 bytes left at 2048
        // B/s yields 5 seconds.
        val etaSeconds = if (currentSpeed > 1024L) {
            (remainingBytes / currentSpeed).coerceAtLeast(0L)
        } else {
            -1L
        }
        return currentSpeed to etaSeconds
    }
}
