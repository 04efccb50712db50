/*
 * Closed set of one-off effects for the home screen, so a `when` over WinNsHomeUiEffect can match
 * every variant without an else branch. Only two variants carry data, and both carry a targetId.
 */
package com.caltania.winns.home

sealed interface WinNsHomeUiEffect {
    /**
     * gameId is nullable, so this effect can name a target without naming a specific game.
     */
    data class OpenGameDetail(
        val targetId: String,
        val gameId: String?,
    ) : WinNsHomeUiEffect

    data class LaunchFailed(
        val targetId: String,
        val reason: String,
    ) : WinNsHomeUiEffect

    data object OpenAdvancedManagement : WinNsHomeUiEffect

    data object OpenLibrary : WinNsHomeUiEffect

    data object OpenCloudLibrary : WinNsHomeUiEffect

    data object OpenImport : WinNsHomeUiEffect

    data object OpenGameCenter : WinNsHomeUiEffect

    data object OpenMyPc : WinNsHomeUiEffect

    data object OpenCaptures : WinNsHomeUiEffect

    data object OpenControllers : WinNsHomeUiEffect

    data object OpenSettings : WinNsHomeUiEffect

    data object OpenAccount : WinNsHomeUiEffect

    data object Exit : WinNsHomeUiEffect
}
