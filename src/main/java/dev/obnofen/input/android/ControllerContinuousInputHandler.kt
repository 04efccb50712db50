/*
 * Turns stick and hat readings into discrete focus steps with hold-to-repeat. Engaging a direction
 * fires one step, then a self-reposting runnable repeats it at shortening intervals until the
 * direction changes or is released. Input from handleMotion or updateNavigationAxes funnels into
 * updateAxes, where resolveDirection applies hysteresis between the engage and release thresholds.
 * State kept across calls includes the owning device, the held direction, the repeat count and the
 * last released direction for debouncing. None of it is synchronized, and the default
 * HandlerTickerScheduler runs repeats on the main looper.
 */
package dev.obnofen.input.android

import android.view.MotionEvent
import dev.obnofen.input.controller.FocusDirection
import kotlin.math.abs
import kotlin.math.sign

/**
 * onDirection receives the direction and whether it is a repeat: false for the initial step, true
 * from the ticker. Engage 0.58 sits above release 0.35, so a held direction survives small drops.
 */
class ControllerContinuousInputHandler(
    private val onDirection: (FocusDirection, Boolean) -> Unit,
    private val engageThreshold: Float = 0.58f,
    private val releaseThreshold: Float = 0.35f,
    private val initialDelayMs: Long = 480L,
    private val scheduler: ContinuousTickerScheduler = HandlerTickerScheduler(),
) {
    /**
     * Device whose input owns navigation. It is set on every accepted update and is null only
     * before the first one or after reset.
     */
    private var activeDeviceId: Int? = null
    var heldDirection: FocusDirection? = null
        private set
    /**
     * Lets resetTicker cancel only when something was posted. It stays true across repeats because
     * the runnable reposts itself.
     */
    private var isRunning = false
    private var repeatCount = 0
    /**
     * Most recent release and its time, read by the debounce in updateAxes. Both are cleared on a
     * new engagement or on reset.
     */
    private var lastReleaseDirection: FocusDirection? = null
    private var lastReleaseTimeMs: Long = 0L

    private val repeatRunnable = object : Runnable {
        override fun run() {
            // If the direction was cleared, the runnable stops without reposting.
            val direction = heldDirection ?: return
            repeatCount++
            onDirection(direction, true)

            // repeatCount is incremented first, so the first repeat comes 480ms after engagement
            // and the second 220ms later (intervalFor(1)).
            val nextInterval = intervalFor(repeatCount)
            scheduler.postDelayed(this, nextInterval)
        }
    }

    fun handleMotion(event: MotionEvent): Boolean {
        // Raw axis values are read without flat-zone normalization. finiteAxis handles NaN and
        // clamping downstream.
        if (event.action != MotionEvent.ACTION_MOVE) return false
        return updateNavigationAxes(
            stickX = event.getAxisValue(MotionEvent.AXIS_X),
            stickY = event.getAxisValue(MotionEvent.AXIS_Y),
            hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X),
            hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y),
            deviceId = event.deviceId,
        )
    }

    // NaN and infinite values read as centered; everything else is clamped to [-1, 1].
    private fun finiteAxis(value: Float): Float = if (abs(value).let { it <= Float.MAX_VALUE }) value.coerceIn(-1f, 1f) else 0f

    fun updateNavigationAxes(
        stickX: Float,
        stickY: Float,
        hatX: Float,
        hatY: Float,
        deviceId: Int = 0,
    ): Boolean {
        // A hat axis counts only at magnitude 0.5 or more, snapped to -1 or 1, and any active hat
        // overrides the stick. For example, hatX 0.7 with stickY 0.9 becomes updateAxes(1, 0),
        // which gives RIGHT.
        val hx = finiteAxis(hatX).takeIf { abs(it) >= 0.5f }?.let { sign(it) } ?: 0f
        val hy = finiteAxis(hatY).takeIf { abs(it) >= 0.5f }?.let { sign(it) } ?: 0f
        return if (hx != 0f || hy != 0f) {
            updateAxes(hx, hy, deviceId)
        } else {
            updateAxes(finiteAxis(stickX), finiteAxis(stickY), deviceId)
        }
    }

    /**
     * Returns true while a direction is held after the call, and false when released, ignored or
     * debounced.
     */
    fun updateAxes(x: Float, y: Float, deviceId: Int = 0): Boolean {
        val currentActive = activeDeviceId
        // Another device's input is ignored until it passes engageThreshold. reset then drops the
        // old hold, ticker and debounce state before the new device takes over.
        if (currentActive != null && currentActive != deviceId) {
            // Another device only takes over once it pushes past the engage threshold.
            if (abs(x) < engageThreshold && abs(y) < engageThreshold) return false
            reset()
        }
        activeDeviceId = deviceId
        val currentDir = heldDirection
        val newDir = resolveDirection(x, y, currentDir)

        // An unchanged direction leaves the running ticker alone, so a steady hold keeps
        // repeating.
        if (newDir == currentDir) {
            return newDir != null
        }

        val now = System.currentTimeMillis()
        val lastRelease = lastReleaseDirection
        
        // Debounce logic to prevent accidental centering bounces:
        if (currentDir != null && newDir == null) {
            lastReleaseDirection = currentDir
            lastReleaseTimeMs = now
        } else if (currentDir == null && newDir != null && lastRelease != null) {
            // Example: RIGHT released at t=1000, then x=-0.7 at t=1100 resolves to LEFT with
            // magnitude 0.7 and is suppressed. The same reading after 240ms, or x=-0.9, is
            // accepted. Re-engaging the just-released direction is never suppressed.
            val elapsed = now - lastReleaseTimeMs
            // Reject a new direction within 240ms if it is opposite or orthogonal to the
            // previously released direction and its magnitude stays below 0.85f.
            val isOppositeOrOrthogonal = when (lastRelease) {
                FocusDirection.LEFT -> newDir in setOf(FocusDirection.RIGHT, FocusDirection.UP, FocusDirection.DOWN)
                FocusDirection.RIGHT -> newDir in setOf(FocusDirection.LEFT, FocusDirection.UP, FocusDirection.DOWN)
                FocusDirection.UP -> newDir in setOf(FocusDirection.DOWN, FocusDirection.LEFT, FocusDirection.RIGHT)
                FocusDirection.DOWN -> newDir in setOf(FocusDirection.UP, FocusDirection.LEFT, FocusDirection.RIGHT)
            }
            
            val mag = magnitudeFor(newDir, x, y)
            if (elapsed < 240L && isOppositeOrOrthogonal && mag < 0.85f) {
                return false // suppress accidental snap-back during natural release sweep
            }
        }

        // Any change, including a release, cancels the pending repeat of the old direction.
        resetTicker()
        
        heldDirection = newDir
        // A new engagement clears the debounce memory, restarts the count, fires one non-repeat
        // step and schedules the first repeat after initialDelayMs.
        if (newDir != null) {
            lastReleaseDirection = null
            repeatCount = 0
            onDirection(newDir, false)
            isRunning = true
            scheduler.postDelayed(repeatRunnable, initialDelayMs)
        }

        return newDir != null
    }

    /**
     * Clears hold, debounce and device-ownership state without calling onDirection.
     */
    fun reset() {
        resetTicker()
        heldDirection = null
        repeatCount = 0
        lastReleaseDirection = null
        lastReleaseTimeMs = 0L
        activeDeviceId = null
    }

    fun onDeviceRemoved(deviceId: Int) {
        // Removal of any non-owning device is ignored.
        if (activeDeviceId == deviceId) reset()
    }

    private fun resetTicker() {
        if (isRunning) {
            scheduler.removeCallbacks(repeatRunnable)
            isRunning = false
        }
    }

    private fun resolveDirection(x: Float, y: Float, current: FocusDirection?): FocusDirection? {
        // Example: holding RIGHT with x=0.5, y=0.7 switches to DOWN (0.7 ≥ 0.58 and > 0.5). x=0.5,
        // y=0.4 keeps RIGHT. x=0.2 falls below 0.35 and goes to fresh resolution, which releases
        // unless y engages.
        if (current != null) {
            val currentMagnitude = magnitudeFor(current, x, y)
            if (currentMagnitude >= releaseThreshold) {
                // While the held direction stays above the release threshold, switch only to a
                // perpendicular direction that is firmly engaged and dominant; otherwise keep holding.
                val candidate = when (current) {
                    FocusDirection.LEFT, FocusDirection.RIGHT -> {
                        if (abs(y) >= engageThreshold && abs(y) > abs(x)) {
                            if (y > 0) FocusDirection.DOWN else FocusDirection.UP
                        } else if (currentMagnitude >= 0f || abs(x) < engageThreshold) {
                            null
                        } else {
                            if (x > 0) FocusDirection.RIGHT else FocusDirection.LEFT
                        }
                    }
                    FocusDirection.UP, FocusDirection.DOWN -> {
                        if (abs(x) >= engageThreshold && abs(x) > abs(y)) {
                            if (x > 0) FocusDirection.RIGHT else FocusDirection.LEFT
                        } else if (currentMagnitude >= 0f || abs(y) < engageThreshold) {
                            null
                        } else {
                            if (y > 0) FocusDirection.DOWN else FocusDirection.UP
                        }
                    }
                }
                return candidate ?: current
            }
        }

        // Fresh resolution needs one axis at engageThreshold or more. The larger axis wins, a tie
        // goes horizontal, and positive y means DOWN.
        val absX = abs(x)
        val absY = abs(y)
        return when {
            absX < engageThreshold && absY < engageThreshold -> null
            absX >= absY -> if (x > 0) FocusDirection.RIGHT else FocusDirection.LEFT
            y > 0 -> FocusDirection.DOWN
            else -> FocusDirection.UP
        }
    }

    /**
     * Signed stick component along the direction, negative when pointing the opposite way, with
     * positive y meaning down.
     */
    private fun magnitudeFor(direction: FocusDirection, x: Float, y: Float): Float =
        when (direction) {
            FocusDirection.LEFT -> -x
            FocusDirection.RIGHT -> x
            FocusDirection.UP -> -y
            FocusDirection.DOWN -> y
        }

    /**
     * Counts 1–2 wait 220ms, 3–5 wait 175ms, 6–9 wait 140ms, and 10 or more wait 110ms.
     */
    fun intervalFor(count: Int): Long =
        when {
            count < 3 -> 220L
            count < 6 -> 175L
            count < 10 -> 140L
            else -> 110L
        }
}
