package dev.obnofen.feature.controllers

/** Presentation-ready controller data. */
public data class ControllerDeviceUi(
    val deviceId: String,
    val name: String,
    val family: String,
    val connection: String,
    val hasVibrator: Boolean,
    val hasAnalogTriggers: Boolean,
    val axisCount: Int,
    val batteryLabel: String,
)
