/*
 * Maps each of the four FocusDirection values to the Android D-pad key code for the same
 * direction.
 */
package dev.obnofen.input.android

import android.view.KeyEvent
import dev.obnofen.input.controller.FocusDirection

fun FocusDirection.toAndroidKeyCode(): Int =
    when (this) {
        FocusDirection.UP -> KeyEvent.KEYCODE_DPAD_UP
        FocusDirection.DOWN -> KeyEvent.KEYCODE_DPAD_DOWN
        FocusDirection.LEFT -> KeyEvent.KEYCODE_DPAD_LEFT
        FocusDirection.RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
    }
