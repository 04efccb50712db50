/*
 * Tracks held keys and the latest joystick motion per device, so release can undo them on a guest.
 * Callers pass events to record; release sends key-ups and zeroed stick motions to a GuestSink,
 * emptying both maps. Stored MotionEvent copies are recycled on release or dispose.
 */
package com.caltania.winns.ui

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

class RuntimeMenuInputFence {
    interface GuestSink {
        fun key(event: KeyEvent)

        fun motion(event: MotionEvent)
    }

    private val keys = linkedMapOf<Pair<Int, Int>, KeyEvent>()

    private val sticks = linkedMapOf<Int, MotionEvent>()

    fun record(event: KeyEvent) {
        val identity = event.deviceId to event.keyCode
        when (event.action) {
            // Keyed by device and key code, repeated downs keep the first copy.
            KeyEvent.ACTION_DOWN -> keys.putIfAbsent(identity, KeyEvent(event))
            KeyEvent.ACTION_UP -> keys.remove(identity)
        }
    }

    fun record(event: MotionEvent) {
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK)) return
        // A replaced copy for the same device is recycled.
        sticks.put(event.deviceId, MotionEvent.obtain(event))?.recycle()
    }

    // Releases every held key and re-centers every recorded stick on the guest.
    fun release(sink: GuestSink) {
        // Snapshotting and clearing first leaves the fence empty before the sink receives
        // anything.
        keys.values.toList().also { keys.clear() }.forEach { sink.key(KeyEvent.changeAction(it, KeyEvent.ACTION_UP)) }
        sticks.values.toList().also { sticks.clear() }.forEach { source ->
            val properties = Array(source.pointerCount) { index -> MotionEvent.PointerProperties().also { source.getPointerProperties(index, it) } }
            // Zeroed coordinates put every axis back to neutral.
            val coordinates = Array(source.pointerCount) { MotionEvent.PointerCoords() }
            val neutral = MotionEvent.obtain(
                source.downTime, source.eventTime, MotionEvent.ACTION_MOVE, source.pointerCount, properties, coordinates, 0, 0,
                source.xPrecision, source.yPrecision, source.deviceId, 0, source.source, 0,
            )
            try { sink.motion(neutral) } finally { neutral.recycle(); source.recycle() }
        }
    }

    /**
     * Drops state without notifying any guest.
     */
    fun dispose() { keys.clear(); sticks.values.forEach(MotionEvent::recycle); sticks.clear() }
}
