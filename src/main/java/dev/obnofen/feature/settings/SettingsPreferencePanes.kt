/*
 * Builds four Compose settings panes (appearance, game defaults, controller and accessibility)
 * from a SettingsUiState snapshot. Each row reads its current value from state.preferences. User
 * choices leave only as SettingsUiAction values passed to onAction, so the panes hold no state of
 * their own and redraw when a new state arrives. Each pane passes entryModifier to its first row
 * only. Private labelRes extensions turn enum values into string resources, and SettingsDebugOnly
 * adds rows that appear only in debuggable builds.
 */
package dev.obnofen.feature.settings

import android.content.pm.ApplicationInfo
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import dev.obnofen.core.designsystem.HandheldSpinnerItem
import dev.obnofen.core.domain.AppLanguagePreference
import dev.obnofen.core.domain.AppearancePreference
import dev.obnofen.core.domain.ConfirmButtonPreference
import dev.obnofen.core.domain.HomeBackgroundStyle
import dev.obnofen.core.domain.homeBackground

private val STICK_DEAD_ZONE_PRESETS = listOf(8, 12, 16, 20, 25)
private val TRIGGER_DEAD_ZONE_PRESETS = listOf(0, 5, 10, 15, 20)

@Composable
fun AppearanceSettingsPane(state: SettingsUiState, onAction: (SettingsUiAction) -> Unit, entryModifier: Modifier = Modifier) {
    SettingsSection(stringResource(R.string.appearance_theme_title)) {
        // Each item's key is the enum constant's name, and the callback turns it back with
        // valueOf. Keys and lookup therefore stay in step even if constants are renamed or added.
        // An item is marked selected when its constant equals the stored appearance.
        SettingsSpinnerRow(
            stringResource(R.string.appearance_theme_title),
            stringResource(state.preferences.appearance.labelRes()),
            AppearancePreference.entries.map { preference ->
                HandheldSpinnerItem(preference.name, stringResource(preference.labelRes()), selected = state.preferences.appearance == preference)
            },
            { item -> onAction(SettingsUiAction.AppearanceSelected(AppearancePreference.valueOf(item.key))) },
            entryModifier.testTag("obnofen-action-settings-theme-spinner"),
        )
    }

    SettingsSection(stringResource(R.string.home_background_title)) {
        // One pick row per HomeBackgroundStyle. hasImage is false for an empty or whitespace-only
        // stored value, so that style shows the "choose" label and no reset row.
        HomeBackgroundStyle.entries.forEach { style ->
            val hasImage = state.preferences.homeBackground(style).isNotBlank()
            // The label picks between the dark and light strings; any style other than DARK gets
            // the light one. The test tag lowercases the constant name, so DARK gives
            // "home-background-dark". enabled is false while a background import or a save is
            // under way, so no pick can be sent during either.
            SettingsOptionRow(
                stringResource(if (style == HomeBackgroundStyle.DARK) R.string.home_background_dark else R.string.home_background_light),
                { onAction(SettingsUiAction.PickBackground(style)) },
                Modifier.testTag("home-background-${style.name.lowercase()}"),
                stringResource(if (hasImage) R.string.home_background_replace else R.string.home_background_choose),
                enabled = !state.importingBackground && !state.saving,
            )

            // The reset row exists only for a style that has a stored image. It uses the same
            // enabled rule as the pick row.
            if (hasImage) {
                SettingsOptionRow(
                    stringResource(if (style == HomeBackgroundStyle.DARK) R.string.home_background_reset_dark else R.string.home_background_reset_light),
                    { onAction(SettingsUiAction.ClearBackground(style)) },
                    enabled = !state.importingBackground && !state.saving,
                )
            }
        }

        // While importingBackground is true, the description is swapped for the importing message.
        SettingsBodyCopy(
            stringResource(if (state.importingBackground) R.string.home_background_importing else R.string.home_background_description),
        )
    }

    SettingsSection(stringResource(R.string.settings_interface_title)) {
        ToggleSetting(
            stringResource(R.string.controller_action_hints),
            state.preferences.showActionHints,
            { onAction(SettingsUiAction.ActionHintsChanged(it)) },
        )
    }

    SettingsSection(stringResource(R.string.settings_language_title)) {
        // Uses the same name-as-key scheme as the theme spinner. It gets a plain Modifier because
        // entryModifier already went to the theme spinner at the top of the pane.
        SettingsSpinnerRow(
            stringResource(R.string.settings_language_title),
            stringResource(state.preferences.appLanguage.labelRes()),
            AppLanguagePreference.entries.map { preference ->
                HandheldSpinnerItem(preference.name, stringResource(preference.labelRes()), selected = state.preferences.appLanguage == preference)
            },
            { item -> onAction(SettingsUiAction.LanguageSelected(AppLanguagePreference.valueOf(item.key))) },
            Modifier.testTag("obnofen-action-settings-language-spinner"),
        )
        SettingsBodyCopy(stringResource(R.string.settings_language_description))
    }
}

@Composable
fun GameDefaultSettingsPane(state: SettingsUiState, onAction: (SettingsUiAction) -> Unit, entryModifier: Modifier = Modifier) {
    SettingsSection(stringResource(R.string.settings_launch_title)) {
        ToggleSetting(
            stringResource(R.string.confirm_before_launch),
            state.preferences.confirmBeforeLaunch,
            { onAction(SettingsUiAction.ConfirmBeforeLaunchChanged(it)) },
            entryModifier,
        )
    }

    SettingsSection(stringResource(R.string.default_launch_profile_title)) {
        settingsPreferencePanesProfileContent()
    }
}

@Composable
fun ControllerSettingsPane(state: SettingsUiState, onAction: (SettingsUiAction) -> Unit, entryModifier: Modifier = Modifier) {
    SettingsSection(stringResource(R.string.confirm_button_title)) {
        // forEachIndexed lets only the first declared ConfirmButtonPreference take entryModifier.
        // SOUTH gets the south label and every other constant gets the east label. The row whose
        // button matches the stored preference is marked selected.
        ConfirmButtonPreference.entries.forEachIndexed { index, button ->
            SettingsOptionRow(
                stringResource(if (button == ConfirmButtonPreference.SOUTH) R.string.confirm_button_south else R.string.confirm_button_east),
                { onAction(SettingsUiAction.ConfirmButtonSelected(button)) },
                if (index == 0) entryModifier else Modifier,
                selected = state.preferences.confirmButton == button,
            )
        }
    }
    SettingsSection(stringResource(R.string.guest_input_profile_title)) {
        // This row only sends a request action; it shows no current value or selection.
        SettingsOptionRow(stringResource(R.string.controller_runtime_profiles), { onAction(SettingsUiAction.CaltaniaInputControlsRequested) })
        SettingsBodyCopy(stringResource(R.string.dead_zone_description))
    }
}

@Composable
fun AccessibilitySettingsPane(state: SettingsUiState, onAction: (SettingsUiAction) -> Unit, entryModifier: Modifier = Modifier) {
    SettingsSection(stringResource(R.string.settings_motion_title)) {
        // The reduce-motion toggle is the first row here, so it takes entryModifier.
        ToggleSetting(stringResource(R.string.reduce_motion), state.preferences.reduceMotion, { onAction(SettingsUiAction.ReduceMotionChanged(it)) }, entryModifier)
    }
    SettingsSection(stringResource(R.string.focus_and_text_title)) {
        settingsPreferencePanesFocusContent()
        // These two rows show fixed strings, not values from state, and appear only in debuggable
        // builds.
        SettingsDebugOnly {
            SettingsValueRow(stringResource(R.string.focus_indicators), stringResource(R.string.semantic_focus_indicators))
            SettingsValueRow(stringResource(R.string.text_scale), stringResource(R.string.text_scale_compact))
        }
    }
}

/**
 * The when is an expression over the enum, so it must be exhaustive: a new AppearancePreference
 * constant will not compile until it has a label here.
 */
private fun AppearancePreference.labelRes(): Int = when (this) {
    AppearancePreference.SYSTEM -> R.string.appearance_system
    AppearancePreference.DARK -> R.string.appearance_dark
    AppearancePreference.LIGHT -> R.string.appearance_light
    AppearancePreference.HIGH_CONTRAST -> R.string.appearance_high_contrast
}

/**
 * Exhaustive like the appearance mapping, so each new language constant needs its own label
 * resource before the code compiles.
 */
private fun AppLanguagePreference.labelRes(): Int = when (this) {
    AppLanguagePreference.SYSTEM -> R.string.language_system
    AppLanguagePreference.ENGLISH -> R.string.language_english
    AppLanguagePreference.SIMPLIFIED_CHINESE -> R.string.language_simplified_chinese
    AppLanguagePreference.JAPANESE -> R.string.language_japanese
    AppLanguagePreference.KOREAN -> R.string.language_korean
    AppLanguagePreference.GERMAN -> R.string.language_german
    AppLanguagePreference.FRENCH -> R.string.language_french
    AppLanguagePreference.SPANISH -> R.string.language_spanish
    AppLanguagePreference.INDONESIAN -> R.string.language_indonesian
    AppLanguagePreference.MALAY -> R.string.language_malay
    AppLanguagePreference.THAI -> R.string.language_thai
    AppLanguagePreference.VIETNAMESE -> R.string.language_vietnamese
    AppLanguagePreference.FILIPINO -> R.string.language_filipino
}

/**
 * Shows its rows only in a debuggable build of the app.
 */
@Composable
internal fun SettingsDebugOnly(content: @Composable () -> Unit) {
    // The infix and binds tighter than !=, so this tests (flags and FLAG_DEBUGGABLE) != 0. That is
    // true only when the debuggable bit is set in the running app's ApplicationInfo.
    if (LocalContext.current.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) content()
}
