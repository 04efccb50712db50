/*
 * Defines every event the game detail screen sends to its handler as one sealed set, so a when
 * over it can be exhaustive without an else branch. Data objects carry no payload. Data classes
 * carry the chosen container, runtime config field and value, save target or delete mode.
 */
package dev.obnofen.feature.gamedetail

import dev.obnofen.core.domain.RuntimeConfigField

sealed interface GameDetailUiAction {
    data object Back : GameDetailUiAction
    data object Launch : GameDetailUiAction
    data object FavoriteToggled : GameDetailUiAction
    data object LegacyShortcutOptionsRequested : GameDetailUiAction
    data class LaunchAuxiliaryTarget(val targetId: String) : GameDetailUiAction
    data object OptionsRequested : GameDetailUiAction
    data object OptionsDismissed : GameDetailUiAction
    data object AdvancedSettingsRequested : GameDetailUiAction
    data object ContainerSettingsRequested : GameDetailUiAction
    data object ContainerBindingRequested : GameDetailUiAction
    data class ContainerBindingSelected(val containerId: Int) : GameDetailUiAction
    data object ContainerBindingDismissed : GameDetailUiAction
    data class ConfigFieldRequested(
        val field: RuntimeConfigField,
    ) : GameDetailUiAction
    data class ConfigValueSelected(
        val field: RuntimeConfigField,
        val value: String,
    ) : GameDetailUiAction
    data class ConfigTextSubmitted(
        val field: RuntimeConfigField,
        val value: String,
    ) : GameDetailUiAction
    /**
     * Addresses a single key within a numbered group of the field, whereas ConfigValueSelected
     * carries one value for the whole field.
     */
    data class ConfigParameterValueSelected(
        val field: RuntimeConfigField,
        val group: Int,
        val key: String,
        val value: String,
    ) : GameDetailUiAction
    /**
     * Carries the option's new state explicitly instead of leaving the handler to invert the
     * current one.
     */
    data class ConfigOptionToggled(
        val field: RuntimeConfigField,
        val optionValue: String,
        val enabled: Boolean,
    ) : GameDetailUiAction
    data object SaveBindingRequested : GameDetailUiAction
    data class SaveBindingSelected(
        val canonicalGameId: String,
    ) : GameDetailUiAction
    data object SaveBindingDismissed : GameDetailUiAction
    data object DeleteRequested : GameDetailUiAction
    /**
     * mode is one of the three GameDeleteMode values.
     */
    data class ConfirmDelete(val mode: GameDeleteMode) : GameDetailUiAction
    data object DeleteDialogDismissed : GameDetailUiAction
}
