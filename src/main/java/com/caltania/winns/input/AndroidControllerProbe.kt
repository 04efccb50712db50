/*
 * Feeds key and motion events into a ControllerProbeSession while it is active and hands each
 * snapshot to publish. Key events and activation changes publish at once. Motion events are
 * coalesced through a main-looper Handler, so at most one flush is queued at a time. capturedKeys
 * remembers which device/key pairs were pressed during probing, so their later events are still
 * swallowed after the probe stops.
 */
package com.caltania.winns.input

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import dev.obnofen.feature.controllers.ControllerProbeSession
import dev.obnofen.feature.controllers.ControllerProbeSnapshot

class AndroidControllerProbe(private val publish: (ControllerProbeSnapshot) -> Unit) {
    private val session = ControllerProbeSession()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Pairs of deviceId and keyCode that are currently held since the probe saw them go down.
     */
    private val capturedKeys = mutableSetOf<Pair<Int, Int>>()
    /**
     * Stops flush from being posted twice. flush clears it before publishing, so the next motion
     * event schedules a new one.
     */
    private var pending = false
    private val flush = Runnable {
        pending = false
        publish(session.snapshot)
    }

    var active: Boolean
        get() = session.snapshot.active
        set(value) {
            // Cancelling first keeps an already queued motion flush from publishing after the
            // state change.
            handler.removeCallbacks(flush)
            pending = false
            if (value) session.start() else session.stop()
            publish(session.snapshot)
        }

    fun removed(id: Int) {
        // Dropping this device's captured keys means a later device reusing the id is not
        // swallowed.
        capturedKeys.removeAll { it.first == id }
        session.deviceRemoved(id)
        handler.removeCallbacks(flush)
        pending = false
        publish(session.snapshot)
    }

    fun key(event: KeyEvent): Boolean {
        val key = event.deviceId to event.keyCode
        if (!active) {
            // Keys pressed while the probe was active stay consumed until released.
            if (key !in capturedKeys) return false
            // An up event releases and consumes a captured key. A fresh down with repeat 0 means a
            // new press after probing, so the key is forgotten and passed on. Repeats are
            // consumed.
            if (event.action == KeyEvent.ACTION_UP) {
                capturedKeys -= key
                return true
            }
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                capturedKeys -= key
                return false
            }
            return true
        }
        // Any other action is consumed without reaching the session.
        if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) return true
        // A canceled down is treated as a release, so that key is not remembered.
        if (event.action == KeyEvent.ACTION_DOWN && !event.isCanceled) capturedKeys += key else capturedKeys -= key
        session.key(
            deviceId = event.deviceId,
            deviceName = event.device?.name ?: "Android #${event.deviceId}",
            name = KeyEvent.keyCodeToString(event.keyCode).removePrefix("KEYCODE_"),
            pressed = event.action == KeyEvent.ACTION_DOWN,
            eventTimeMillis = event.eventTime,
            isPrimaryHome = event.keyCode == KeyEvent.KEYCODE_BUTTON_START,
            canceled = event.isCanceled,
        )
        publish(session.snapshot)
        return true
    }

    fun motion(event: MotionEvent): Boolean {
        if (!active) return false
        // Values are read only for the device's joystick and gamepad ranges and keyed by axis name
        // without "AXIS_". If the device lookup is null, the map is empty.
        session.motion(
            deviceId = event.deviceId,
            deviceName = event.device?.name ?: "Android #${event.deviceId}",
            axisValues = (event.device?.motionRanges ?: emptyList())
                .filter { isControllerMotionSource(it.source) }
                .associate { range ->
                    MotionEvent.axisToString(range.axis).removePrefix("AXIS_") to
                        event.getAxisValue(range.axis)
                },
        )
        // Motion updates are published at most once per 50 ms.
        if (!pending) {
            pending = true
            handler.postDelayed(flush, 50L)
        }
        return true
    }
}
