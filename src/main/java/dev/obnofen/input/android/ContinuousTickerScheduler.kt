/*
 * Posts and cancels delayed Runnables for the continuous handler's repeat ticker.
 */
package dev.obnofen.input.android

interface ContinuousTickerScheduler {
    fun postDelayed(
        runnable: Runnable,
        delayMs: Long,
    )

    fun removeCallbacks(runnable: Runnable)
}
