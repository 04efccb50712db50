/*
 * Composable content for the information pane that shows three label-value rows, for account,
 * analytics and diagnostics, with all text taken from string resources.
 */
package dev.obnofen.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val settingsInformationPanesContent: @Composable () -> Unit = {
    SettingsValueRow(stringResource(R.string.metric_account), stringResource(R.string.account_optional_cloud))
    SettingsValueRow(stringResource(R.string.metric_analytics), stringResource(R.string.value_none))
    SettingsValueRow(stringResource(R.string.metric_diagnostics), stringResource(R.string.diagnostics_explicit_export))
}
