/*
 * Holds the screen as one immutable value whose fields all have defaults, so ControllersUiState()
 * is the starting state.
 */
package dev.obnofen.feature.controllers

/**
 * The starting state shows the configuration as loading, with no selection or error.
 */
data class ControllersUiState(
    val page: ControllersPage = ControllersPage.OVERVIEW,
    val devices: List<ControllerDeviceUi> = emptyList(),
    val selectedDeviceId: String? = null,
    val lastInputLabel: String = "",
    val configuration: ControllerConfigurationUi = ControllerConfigurationUi(),
    val configurationLoading: Boolean = true,
    val saving: Boolean = false,
    val error: String? = null,
)
