/*
 * Draws the settings screen's bottom bar: a divider above one row holding a controller glyph, an
 * optional saving label, and two compact action buttons at the right edge. Both buttons pass a
 * SettingsUiAction to onAction. The saving flag both shows the label and turns off both buttons.
 */
package dev.obnofen.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldActionButton
import dev.obnofen.core.designsystem.HandheldActionDensity
import dev.obnofen.core.designsystem.HandheldActionHint
import dev.obnofen.core.designsystem.HandheldControlMetrics
import dev.obnofen.core.designsystem.HandheldShellMetrics
import dev.obnofen.core.domain.ConfirmButtonPreference

@Composable
internal fun SettingsFooter(
    saving: Boolean,
    onAction: (SettingsUiAction) -> Unit,
    confirmButton: ConfirmButtonPreference,
) {
    Column(
        modifier = Modifier.fillMaxWidth().testTag("obnofen-settings-footer"),
    ) {
        SettingsDivider()
        // The row's height is the minimum touch target, so the buttons keep a tappable size. Its
        // horizontal inset comes from the shared shell metrics.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(HandheldControlMetrics.minimumTouchTarget)
                .padding(horizontal = HandheldShellMetrics.horizontalInset),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SettingsControllerGlyph()
            // The label appears only while saving is true. Otherwise the glyph sits alone before
            // the spacer.
            if (saving) {
                Text(
                    text = stringResource(R.string.settings_saving),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The weighted spacer takes all leftover width. This keeps the glyph and label at the
            // start and puts both buttons at the end, 12 dp apart.
            Spacer(Modifier.weight(1f))
            // While saving, this button gets enabled = false, the same as the back button.
            HandheldActionButton(
                hint = HandheldActionHint("X", stringResource(R.string.settings_restore_defaults)),
                onClick = { onAction(SettingsUiAction.RestoreDefaults) },
                modifier = Modifier.testTag("obnofen-action-settings-restore-defaults"),
                enabled = !saving,
                false,
                density = HandheldActionDensity.COMPACT,
            )
            // The glyph follows the confirm button preference: EAST shows "A", and any other value
            // shows "B".
            HandheldActionButton(
                hint = HandheldActionHint(
                    glyph = if (confirmButton == ConfirmButtonPreference.EAST) "A" else "B",
                    label = stringResource(R.string.action_back),
                ),
                onClick = { onAction(SettingsUiAction.Back) },
                modifier = Modifier.testTag("obnofen-action-settings-back"),
                enabled = !saving,
                false,
                density = HandheldActionDensity.COMPACT,
            )
        }
    }
}
