/*
 * Lists every action the settings code can receive as one closed hierarchy. Actions that carry a
 * choice or a toggle wrap it in a data class, and actions with nothing to carry are data objects.
 */
package dev.obnofen.feature.settings

import dev.obnofen.core.domain.AppLanguagePreference
import dev.obnofen.core.domain.AppearancePreference
import dev.obnofen.core.domain.CacheCategory
import dev.obnofen.core.domain.ConfirmButtonPreference
import dev.obnofen.core.domain.HomeBackgroundStyle

/**
 * Sealed, so a `when` over it can be exhaustive without an else branch. Adding a case makes each
 * such `when` fail to compile until it handles the new case.
 */
sealed interface SettingsUiAction {
    data class CategorySelected(val value: SettingsCategory) : SettingsUiAction
    data class AppearanceSelected(val value: AppearancePreference) : SettingsUiAction
    data class LanguageSelected(val value: AppLanguagePreference) : SettingsUiAction
    data class PickBackground(val style: HomeBackgroundStyle) : SettingsUiAction
    data class ClearBackground(val style: HomeBackgroundStyle) : SettingsUiAction
    /**
     * Data objects are single instances with value equality and a readable `toString`, so they
     * compare and log like the data class cases.
     */
    data object ShowOnboarding : SettingsUiAction
    data class ConfirmBeforeLaunchChanged(val value: Boolean) : SettingsUiAction
    data class ActionHintsChanged(val value: Boolean) : SettingsUiAction
    data class ReduceMotionChanged(val value: Boolean) : SettingsUiAction
    data class ConfirmButtonSelected(val value: ConfirmButtonPreference) : SettingsUiAction
    data object BackupRequested : SettingsUiAction
    data object MembershipRequested : SettingsUiAction
    data object AccountRequested : SettingsUiAction
    data object CapturesRequested : SettingsUiAction
    data object RefreshStorageInventory : SettingsUiAction
    data class ToggleCache(val category: CacheCategory) : SettingsUiAction
    /**
     * This is the only action with two values: the style and a source String, stored as given and
     * not checked here.
     */
    data class BackgroundSelected(val style: HomeBackgroundStyle, val source: String) : SettingsUiAction
    data object PreviewSelectedCaches : SettingsUiAction
    data object ConfirmStorageCleanup : SettingsUiAction
    data object DismissStorageCleanup : SettingsUiAction
    data object CaltaniaAdvancedSettingsRequested : SettingsUiAction
    data object CaltaniaContainerManagerRequested : SettingsUiAction
    data object CaltaniaInputControlsRequested : SettingsUiAction
    data object Back : SettingsUiAction
    data object ManageStorageCaches : SettingsUiAction
    data object ClearStorageCaches : SettingsUiAction
    data object CleanOrphanedResidue : SettingsUiAction
    data object RestoreDefaults : SettingsUiAction
}
