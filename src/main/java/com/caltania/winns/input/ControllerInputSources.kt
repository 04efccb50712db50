/*
 * Bit tests on Android source masks and axis ids, shared by the device registry and the probe.
 */
package com.caltania.winns.input

import android.view.InputDevice
import android.view.MotionEvent

internal fun isPhysicalControllerSource(isVirtual: Boolean, sources: Int): Boolean =
    !isVirtual && isControllerMotionSource(sources)

/**
 * Each test requires every bit of the constant, not just any overlap.
 */
internal fun isControllerMotionSource(sources: Int): Boolean =
    sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK ||
        sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD

internal fun Int.hasAnalogTriggerAxis(): Boolean =
    this in setOf(
        MotionEvent.AXIS_LTRIGGER,
        MotionEvent.AXIS_RTRIGGER,
        MotionEvent.AXIS_BRAKE,
        MotionEvent.AXIS_GAS,
    )
