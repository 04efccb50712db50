/*
 * Lists every input the controllers screen can receive as one sealed set, so a when over it can be
 * exhaustive without an else branch.
 */
package dev.obnofen.feature.controllers

sealed interface ControllersUiAction {
    data class PageRequested(val page: ControllersPage) : ControllersUiAction
    data class DevicesChanged(val devices: List<ControllerDeviceUi>) : ControllersUiAction
    data class DeviceSelected(val id: String) : ControllersUiAction
    data class InputObserved(val label: String) : ControllersUiAction
    data class LayoutPresetSelected(val preset: ControllerLayoutPreset) : ControllersUiAction
    /**
     * Payload-free cases are singletons rather than classes.
     */
    data object OpenBluetooth : ControllersUiAction
    data object OpenInputProfiles : ControllersUiAction
    data object OpenGames : ControllersUiAction
    data object Back : ControllersUiAction
}
