package dev.obnofen.feature.controllers

// Keeps the current selection if that device is still present, otherwise selects the first one.
fun ControllersUiState.withDevices(
    value: List<ControllerDeviceUi>,
): ControllersUiState {
    val requested = selectedDeviceId
    // With no match, the fallback is the first device in input order, before sorting. An empty
    // list gives null.
    val selected = requested?.takeIf { id -> value.any { it.deviceId == id } }
        ?: value.firstOrNull()?.deviceId
    return copy(
        devices = value.sortedBy { it.name },
        selectedDeviceId = selected,
    )
}
