/*
 * Translates Android controller input into app-level actions. Key events from joystick, gamepad or
 * D-pad sources have their A and B buttons rewritten into confirm and back key codes for Compose,
 * and stick motion is normalized and turned into ControllerIntent.Move values. Every public entry
 * point first checks the event's source bits, so keyboard or touch events get null or false. One
 * StickDirectionTracker belongs to the adapter and is fed each accepted move event in order.
 * setEastButtonConfirms takes effect on the next remapped key.
 */
package dev.obnofen.input.android

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import dev.obnofen.input.controller.ControllerAxisNormalization
import dev.obnofen.input.controller.ControllerIntent
import dev.obnofen.input.controller.FocusDirection
import dev.obnofen.input.controller.GamepadAxis
import dev.obnofen.input.controller.StickDirectionTracker

class AndroidControllerInputAdapter {
    private val stickTracker = StickDirectionTracker()
    /**
     * When true, B confirms and A goes back. The default false makes A confirm and B go back.
     */
    private var eastButtonConfirms = false

    fun setEastButtonConfirms(value: Boolean) {
        eastButtonConfirms = value
    }

    /** Maps controller buttons to Compose-friendly [KeyEvent.keyCode] values. */
    fun remapForCompose(event: KeyEvent): KeyEvent? {
        // Non-controller events return null. Any key other than A or B also returns null through
        // the when's else branch.
        if (!isControllerInput(event)) return null
        val mapped =
            when (event.keyCode) {
                KeyEvent.KEYCODE_BUTTON_A -> if (eastButtonConfirms) KeyEvent.KEYCODE_BACK else KeyEvent.KEYCODE_DPAD_CENTER
                KeyEvent.KEYCODE_BUTTON_B -> if (eastButtonConfirms) KeyEvent.KEYCODE_DPAD_CENTER else KeyEvent.KEYCODE_BACK
                else -> return null
            }
        // The new event keeps the original timing, action, repeat count, meta state, device, scan
        // code, flags and source, so only the key code differs.
        return KeyEvent(
            event.downTime,
            event.eventTime,
            event.action,
            mapped,
            event.repeatCount,
            event.metaState,
            event.deviceId,
            event.scanCode,
            event.flags,
            event.source,
        )
    }

    fun isControllerKey(event: KeyEvent): Boolean = isControllerInput(event)

    fun isControllerMotion(event: MotionEvent): Boolean = isControllerInput(event)

    fun movementFor(event: MotionEvent): ControllerIntent.Move? {
        // Only ACTION_MOVE from a controller source is considered. When the tracker reports
        // nothing, the result is null.
        if (event.action != MotionEvent.ACTION_MOVE) return null
        if (!isControllerInput(event)) return null
        val x = centeredAxis(event, MotionEvent.AXIS_X)
        val y = centeredAxis(event, MotionEvent.AXIS_Y)
        return stickTracker.update(x, y)?.let { ControllerIntent.Move(it) }
    }

    private fun centeredAxis(
        event: MotionEvent,
        axis: Int,
    ): Float {
        // Without a motion range for the axis, the reading is treated as centered (0) instead of
        // raw.
        val range = controllerMotionRange(event, axis) ?: return 0f
        val raw = event.getAxisValue(axis)
        return ControllerAxisNormalization.centered(raw, range.flat)
    }

    private fun controllerMotionRange(
        event: MotionEvent,
        axis: Int,
    ): InputDevice.MotionRange? = controllerMotionRange(event.device, event.source, axis)

    private fun controllerMotionRange(
        device: InputDevice?,
        source: Int,
        axis: Int,
    ): InputDevice.MotionRange? {
        // Tries the range for the event's own source first, then joystick, then gamepad. A null
        // device yields null.
        val controller = device ?: return null
        return controller.getMotionRange(axis, source)
            ?: controller.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK)
            ?: controller.getMotionRange(axis, InputDevice.SOURCE_GAMEPAD)
    }

    private fun isControllerInput(event: KeyEvent): Boolean = isControllerSource(event.source)

    private fun isControllerInput(event: MotionEvent): Boolean = isControllerSource(event.source)

    /**
     * Each test requires every bit of that source class to be set, so a combined source such as
     * gamepad plus keyboard still counts. D-pad sources count as controller input too.
     */
    private fun isControllerSource(source: Int): Boolean {
        return (source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
            (source and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (source and InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD
    }

    private companion object {
        private val GUEST_AXES =
            listOf(
                GamepadAxis.LEFT_X to MotionEvent.AXIS_X,
                GamepadAxis.LEFT_Y to MotionEvent.AXIS_Y,
                GamepadAxis.RIGHT_X to MotionEvent.AXIS_Z,
                GamepadAxis.RIGHT_Y to MotionEvent.AXIS_RZ,
                GamepadAxis.LEFT_TRIGGER to MotionEvent.AXIS_LTRIGGER,
                GamepadAxis.RIGHT_TRIGGER to MotionEvent.AXIS_RTRIGGER,
                GamepadAxis.HAT_X to MotionEvent.AXIS_HAT_X,
                GamepadAxis.HAT_Y to MotionEvent.AXIS_HAT_Y,
            )
    }
}
