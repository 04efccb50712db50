/*
 * Two composable content lambdas for preference panes: one shows the default launch profile as a
 * value row followed by its description, and the other shows the focus and text description copy.
 */
package dev.obnofen.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val settingsPreferencePanesProfileContent: @Composable () -> Unit = {
    SettingsValueRow(stringResource(R.string.metric_profile), stringResource(R.string.default_launch_profile_value))
    SettingsBodyCopy(stringResource(R.string.default_launch_profile_description))
}

internal val settingsPreferencePanesFocusContent: @Composable () -> Unit = {
    SettingsBodyCopy(
        stringResource(R.string.focus_and_text_description),
    )
}
