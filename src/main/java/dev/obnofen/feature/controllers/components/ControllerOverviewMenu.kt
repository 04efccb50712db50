/*
 * Renders the controllers overview as a vertically scrolling column of five menu rows, each
 * turning a click into a ControllersUiAction passed to onAction. Three rows request a
 * ControllersPage, one opens Bluetooth and the last sends Back. Every row registers with the
 * shared focus coordinator under its own ControllersFocusIds entry, so handheld focus can move
 * between rows. The button-layout row shows the current preset as its subtitle and is disabled
 * while the configuration is loading.
 */
package dev.obnofen.feature.controllers.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.feature.controllers.ControllerLayoutPreset
import dev.obnofen.feature.controllers.ControllersFocusIds
import dev.obnofen.feature.controllers.ControllersPage
import dev.obnofen.feature.controllers.ControllersUiAction
import dev.obnofen.feature.controllers.ControllersUiState
import dev.obnofen.feature.controllers.R

@Composable
internal fun ControllerOverviewMenu(
    state: ControllersUiState,
    onAction: (ControllersUiAction) -> Unit,
    focusCoordinator: HandheldFocusCoordinator,
    modifier: Modifier = Modifier,
) {
    // Padding is applied before verticalScroll, so the 24dp start inset stays fixed outside the
    // scrolling content while rows keep a 5dp gap between them.
    Column(
        modifier = modifier
            .padding(start = 24.dp)
            .verticalScroll(rememberScrollState())
            .testTag("obnofen-controllers-overview-menu"),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The input-test row always passes enabled by default and only requests the INPUT_TEST
        // page; navigation itself is handled by whoever receives onAction.
        ControllerMenuRow(
            title = stringResource(R.string.controllers_test_title),
            onClick = {
                onAction(ControllersUiAction.PageRequested(ControllersPage.INPUT_TEST))
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("obnofen-action-controllers-test")
                .handheldFocusTarget(
                    ControllersFocusIds.OverviewTest,
                    focusCoordinator,
                ),
        )
        // Unlike the page rows, this sends OpenBluetooth directly, leaving the choice of what to
        // open to the action handler.
        ControllerMenuRow(
            title = stringResource(R.string.controllers_bluetooth),
            onClick = { onAction(ControllersUiAction.OpenBluetooth) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("obnofen-action-controllers-bluetooth")
                .handheldFocusTarget(
                    ControllersFocusIds.Bluetooth,
                    focusCoordinator,
                ),
        )
        ControllerMenuRow(
            title = stringResource(R.string.controllers_game_input_title),
            onClick = {
                onAction(ControllersUiAction.PageRequested(ControllersPage.GAME_INPUT))
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("obnofen-action-controllers-game-input")
                .handheldFocusTarget(
                    ControllersFocusIds.GameInput,
                    focusCoordinator,
                ),
        )
        // Both branches use the same title resource and differ only in the subtitle; because the
        // when is used as a value, each added preset needs its own branch here.
        val (layoutTitle, layoutSubtitle) = when (state.configuration.layoutPreset) {
            // STANDARD maps to the short label for confirming with the south button.
            ControllerLayoutPreset.STANDARD -> stringResource(R.string.controllers_button_layout_menu) to
                stringResource(R.string.controllers_confirm_south_short)
            // NINTENDO_STYLE maps to the short label for confirming with the east button.
            ControllerLayoutPreset.NINTENDO_STYLE -> stringResource(R.string.controllers_button_layout_menu) to
                stringResource(R.string.controllers_confirm_east_short)
        }
        // enabled is passed as !configurationLoading, so this row is marked disabled until the
        // preset shown in its subtitle has loaded, while it still stays registered as a focus
        // target.
        ControllerMenuRow(
            title = layoutTitle,
            subtitle = layoutSubtitle,
            enabled = !state.configurationLoading,
            onClick = {
                onAction(ControllersUiAction.PageRequested(ControllersPage.BUTTON_LAYOUT))
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("obnofen-action-controllers-open-layout")
                .handheldFocusTarget(
                    ControllersFocusIds.OverviewLayout,
                    focusCoordinator,
                ),
        )
        // The close row sends Back rather than a page request.
        ControllerMenuRow(
            title = stringResource(R.string.controllers_close),
            onClick = { onAction(ControllersUiAction.Back) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("obnofen-action-controllers-close")
                .handheldFocusTarget(
                    ControllersFocusIds.OverviewClose,
                    focusCoordinator,
                ),
        )
    }
}
