/*
 * Turns an input-layer controller device into display strings and flags for the controllers
 * screen. Enum values and nullable fields become fixed English labels.
 */
package dev.obnofen.feature.controllers

import dev.obnofen.input.controller.ControllerConnection
import dev.obnofen.input.controller.ControllerDevice
import dev.obnofen.input.controller.ControllerFamily

/**
 * A battery percent of 80 becomes "80%", and a null percent becomes "Not reported".
 */
public fun ControllerDevice.toControllerDeviceUi(): ControllerDeviceUi =
    ControllerDeviceUi(
        deviceId = id.value,
        name = displayName,
        family = when (family) {
            ControllerFamily.XBOX -> "Xbox-compatible"
            ControllerFamily.PLAYSTATION -> "PlayStation-compatible"
            ControllerFamily.NINTENDO_COMPATIBLE -> "Nintendo-compatible"
            ControllerFamily.GENERIC -> "Generic HID"
        },
        connection = when (connection) {
            ControllerConnection.USB -> "USB"
            ControllerConnection.BLUETOOTH -> "Bluetooth"
            ControllerConnection.WIRELESS -> "Wireless"
            // A null connection gets the same label as UNKNOWN, so the connection field is never
            // left blank.
            ControllerConnection.UNKNOWN, null -> "Connection type unavailable"
        },
        hasVibrator = capabilities.supportsVibration,
        hasAnalogTriggers = capabilities.hasAnalogTriggers,
        axisCount = capabilities.axisCount,
        batteryLabel = batteryPercent?.let { "$it%" } ?: "Not reported",
    )
