/*
 * One-off outcomes as a sealed set; each is a payload-free singleton that parallels an action with
 * a similar name.
 */
package dev.obnofen.feature.controllers

sealed interface ControllersUiEffect {
    data object OpenBluetooth : ControllersUiEffect
    data object OpenInputProfiles : ControllersUiEffect
    data object OpenGames : ControllersUiEffect
    data object NavigateBack : ControllersUiEffect
}
