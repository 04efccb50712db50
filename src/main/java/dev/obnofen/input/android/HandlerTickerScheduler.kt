package dev.obnofen.input.android

import android.os.Handler
import android.os.Looper

/**
 * Defaults to the main looper, so repeats and onDirection run on the main thread.
 */
class HandlerTickerScheduler(
    private val handler: Handler = Handler(Looper.getMainLooper()),
) : ContinuousTickerScheduler {
    override fun postDelayed(runnable: Runnable, delayMs: Long) {
        handler.postDelayed(runnable, delayMs)
    }

    override fun removeCallbacks(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }
}
