/*
 * Renders the controller-layout page: a centered description, then either a loading row or two
 * selectable layout-preset rows. The panel keeps no state of its own. It reads the selected preset
 * and the loading and saving flags from ControllersUiState, and sends each click upward through
 * onAction as a LayoutPresetSelected action, so a row's highlight changes only when the caller
 * passes in a new state. Each row registers with the shared focus coordinator under its own id so
 * that handheld focus navigation can reach it.
 */
package dev.obnofen.feature.controllers.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldLoadingIndicator
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.feature.controllers.ControllerLayoutPreset
import dev.obnofen.feature.controllers.ControllersFocusIds
import dev.obnofen.feature.controllers.ControllersUiAction
import dev.obnofen.feature.controllers.ControllersUiState
import dev.obnofen.feature.controllers.R

@Composable
fun ControllerLayoutPanel(
    state: ControllersUiState,
    onAction: (ControllersUiAction) -> Unit,
    focusCoordinator: HandheldFocusCoordinator,
    modifier: Modifier = Modifier,
) {
    // The vertical scroll keeps the preset rows reachable when the page is taller than the space
    // it is given.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .testTag("obnofen-controllers-layout-page"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.controllers_shell_layout_description),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(0.78f),
        )
        // While the configuration loads, the preset rows are not composed at all, so their focus
        // targets do not exist until loading ends. The fixed 102 dp height sets the height of the
        // loading row.
        if (state.configurationLoading) {
            Row(
                modifier = Modifier.height(102.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                HandheldLoadingIndicator(size = 24.dp)
                Text(
                    text = stringResource(R.string.controllers_loading_settings),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // widthIn caps the available width at 470 dp before fillMaxWidth takes 66% of it. A
            // 900 dp parent gives 0.66 × 470 ≈ 310 dp, and a 400 dp parent gives 0.66 × 400 = 264
            // dp.
            Column(
                modifier = Modifier
                    .padding(top = 14.dp)
                    .widthIn(max = 470.dp)
                    .fillMaxWidth(0.66f),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Both rows are disabled while a save is in progress, which blocks a second
                // selection until the state clears saving. The two rows compare the same
                // layoutPreset value against different constants, so at most one row shows as
                // selected.
                ControllerMenuRow(
                    title = stringResource(R.string.controllers_layout_standard),
                    selected = state.configuration.layoutPreset == ControllerLayoutPreset.STANDARD,
                    enabled = !state.saving,
                    onClick = { onAction(ControllersUiAction.LayoutPresetSelected(ControllerLayoutPreset.STANDARD)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("obnofen-action-controllers-layout-standard")
                        .handheldFocusTarget(ControllersFocusIds.StandardLayout, focusCoordinator),
                )
                // This row mirrors the standard row but uses the second preset constant, its own
                // test tag and its own focus id. A preset value matching neither constant leaves
                // both rows unselected.
                ControllerMenuRow(
                    title = stringResource(R.string.controllers_layout_east),
                    selected = state.configuration.layoutPreset == ControllerLayoutPreset.NINTENDO_STYLE,
                    enabled = !state.saving,
                    onClick = { onAction(ControllersUiAction.LayoutPresetSelected(ControllerLayoutPreset.NINTENDO_STYLE)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("obnofen-action-controllers-layout-nintendo")
                        .handheldFocusTarget(ControllersFocusIds.NintendoLayout, focusCoordinator),
                )
            }
        }
    }
}
