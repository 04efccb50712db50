/*
 * Defines the closed set of one-time actions the settings screen can request; because the
 * interface is sealed, a when over these effects needs no else branch.
 */
package dev.obnofen.feature.settings

import dev.obnofen.core.domain.HomeBackgroundStyle

sealed interface SettingsUiEffect {
    data object NavigateBack : SettingsUiEffect
    data object OpenAccount : SettingsUiEffect
    data object OpenMembership : SettingsUiEffect
    data object OpenOnboarding : SettingsUiEffect
    data object OpenBackup : SettingsUiEffect
    data object OpenCaptures : SettingsUiEffect
    data object OpenCaltaniaContainerManager : SettingsUiEffect
    data object OpenCaltaniaInputControls : SettingsUiEffect
    data object OpenCaltaniaAdvancedSettings : SettingsUiEffect
    /**
     * This is the only effect that carries data: the background style to pick.
     */
    data class PickBackground(val style: HomeBackgroundStyle) : SettingsUiEffect
}
