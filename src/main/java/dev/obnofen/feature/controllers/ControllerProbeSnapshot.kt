package dev.obnofen.feature.controllers

/** Current button/axis diagnostic state for the Controllers probe. */
data class ControllerProbeSnapshot(
    val active: Boolean = false,
    val deviceName: String = "",
    val pressed: Set<String> = emptySet(),
    val axes: Map<String, Float> = emptyMap(),
    val lastEvent: String = "",
)
