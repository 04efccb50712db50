/*
 * Value types describing a connected controller: its id, family, connection kind and capabilities,
 * all gathered in ControllerDevice. The connection may be null, and the battery percent defaults
 * to null.
 */
package dev.obnofen.input.controller

@JvmInline
value class ControllerId(val value: String)

enum class ControllerFamily {
    XBOX,
    PLAYSTATION,
    NINTENDO_COMPATIBLE,
    GENERIC,
}

enum class ControllerConnection {
    USB,
    BLUETOOTH,
    WIRELESS,
    UNKNOWN,
}

data class ControllerCapabilities(
    val axisCount: Int,
    val supportsVibration: Boolean,
    val hasAnalogTriggers: Boolean,
)

/** A connected physical controller as the controllers screen and home list it. */
data class ControllerDevice(
    val id: ControllerId,
    val displayName: String,
    val family: ControllerFamily,
    val capabilities: ControllerCapabilities,
    val connection: ControllerConnection?,
    val batteryPercent: Int? = null,
)
