/*
 * Converts controller motion into synthetic D-pad key presses so focus navigation can follow the
 * sticks. One adapter decides each movement direction and is reused across keys calls until reset
 * replaces it with a new one.
 */
package com.caltania.winns.ui

import android.view.KeyEvent
import android.view.MotionEvent
import dev.obnofen.input.android.AndroidControllerInputAdapter
import dev.obnofen.input.controller.FocusDirection

class MenuControllerNavigation {
    private var input = AndroidControllerInputAdapter()

    fun reset() { input = AndroidControllerInputAdapter() }

    // Translates controller stick movement into a D-pad key press/release pair.
    fun keys(event: MotionEvent): Array<KeyEvent> {
        val direction = when (input.movementFor(event)?.direction) {
            FocusDirection.UP -> KeyEvent.KEYCODE_DPAD_UP
            FocusDirection.DOWN -> KeyEvent.KEYCODE_DPAD_DOWN
            FocusDirection.LEFT -> KeyEvent.KEYCODE_DPAD_LEFT
            FocusDirection.RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
            // With no movement reported, no keys are produced.
            null -> return emptyArray()
        }
        // The key-down takes its times, device and source from the motion event, with zero repeat,
        // meta state, scan code and flags.
        val down = KeyEvent(event.downTime, event.eventTime, KeyEvent.ACTION_DOWN, direction, 0, 0, event.deviceId, 0, 0, event.source)
        // The up is a copy of the down, so each call yields a complete press.
        return arrayOf(down, KeyEvent.changeAction(down, KeyEvent.ACTION_UP))
    }
}
