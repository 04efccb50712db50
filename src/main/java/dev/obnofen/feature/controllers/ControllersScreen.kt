/*
 * Builds the Controllers page: a header, a body chosen by `state.page`, an optional error strip
 * and a footer. `ControllersScreen` creates one focus coordinator and requests the page's initial
 * focus target. It also routes the Back key, then hands everything to `ControllersStandardPage`.
 * The standard page passes that coordinator to every panel and to the footer, so all focus targets
 * are registered with the same coordinator. Back has two outcomes: while `probe.active` is true it
 * calls `onTestingChanged(false)`, otherwise it sends `ControllersUiAction.Back`. The helpers at
 * the end map each page to its initial focus id and its header label.
 */
package dev.obnofen.feature.controllers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldShellMetrics
import dev.obnofen.core.designsystem.RequestInitialHandheldFocus
import dev.obnofen.core.designsystem.handheldBackKey
import dev.obnofen.core.designsystem.rememberHandheldFocusCoordinator
import dev.obnofen.feature.controllers.components.ControllerDevicesPanel
import dev.obnofen.feature.controllers.components.ControllerGameInputPanel
import dev.obnofen.feature.controllers.components.ControllerInputTestPanel
import dev.obnofen.feature.controllers.components.ControllerLayoutPanel
import dev.obnofen.feature.controllers.components.ControllerOverviewMenu
import dev.obnofen.feature.controllers.components.ControllerTitleGlyph

/**
 * Controllers 화면. 좌측 장치 패널 + 우측 메뉴 + 하단 바 구조를
 * Handheld shell 본문 안에 구성한다.
 */
@Composable
fun ControllersScreen(
    state: ControllersUiState,
    onAction: (ControllersUiAction) -> Unit,
    probe: ControllerProbeSnapshot = ControllerProbeSnapshot(),
    onTestingChanged: (Boolean) -> Unit = {},
) {
    // The coordinator is remembered, so focus registrations made by the panels survive
    // recomposition and are not reset on each frame.
    val focusCoordinator = rememberHandheldFocusCoordinator()
    // The result is null only on `BUTTON_LAYOUT` while `configurationLoading` is true. The focus
    // request is then skipped, because the layout button to focus depends on the preset, which has
    // not loaded yet.
    val initialFocusId = initialControllersFocusId(state)
    if (initialFocusId != null) RequestInitialHandheldFocus(initialFocusId, focusCoordinator)

    val handheldModifier = Modifier
        .fillMaxSize()
        .testTag("obnofen-screen-controllers")
        .background(MaterialTheme.colorScheme.background)

    // 입력 테스트 중이면 Back은 테스트만 멈추고, 아니면 화면을 벗어난다.
    val handleBack = remember(probe, onTestingChanged, onAction) {
        {
            // The `remember` keys (`probe`, `onTestingChanged`, `onAction`) rebuild the lambda
            // whenever any of them changes. A new probe snapshot therefore yields a lambda that
            // reads the current `active` flag, not a stale one.
            if (probe.active) {
                onTestingChanged(false)
            } else {
                onAction(ControllersUiAction.Back)
            }
        }
    }

    // `handheldBackKey` is attached to the outermost column, so the Back key is handled for the
    // whole page, whichever child holds focus.
    Column(
        modifier = handheldModifier.handheldBackKey(onBack = handleBack),
    ) {
        ControllersStandardPage(
            state = state,
            onAction = onAction,
            focusCoordinator = focusCoordinator,
            probe = probe,
            onTestingChanged = onTestingChanged,
        )
    }
}

@Composable
private fun ControllersStandardPage(
    state: ControllersUiState,
    onAction: (ControllersUiAction) -> Unit,
    focusCoordinator: HandheldFocusCoordinator,
    probe: ControllerProbeSnapshot,
    onTestingChanged: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                horizontal = HandheldShellMetrics.horizontalInset,
                vertical = HandheldShellMetrics.verticalInset,
            ),
    ) {
        // The header comes first. The body box below gets `weight(1f)`, so it takes all leftover
        // height and keeps the error strip and footer at the bottom.
        ControllersPageHeader(page = state.page)
        Spacer(modifier = Modifier.height(8.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The `when` is exhaustive over `ControllersPage`. A new page must also be added to
            // `initialControllersFocusId` and `headerLabelRes`, or those `when` expressions stop
            // compiling.
            when (state.page) {
                ControllersPage.OVERVIEW -> ControllersOverview(
                    state = state,
                    onAction = onAction,
                    focusCoordinator = focusCoordinator,
                )
                ControllersPage.BUTTON_LAYOUT -> ControllerLayoutPanel(
                    state = state,
                    onAction = onAction,
                    focusCoordinator = focusCoordinator,
                    modifier = Modifier.fillMaxSize(),
                )
                // Unlike the other panels, the game input panel receives no `state`, only the
                // action callback and the focus coordinator.
                ControllersPage.GAME_INPUT -> ControllerGameInputPanel(
                    onAction = onAction,
                    focusCoordinator = focusCoordinator,
                    modifier = Modifier.fillMaxSize(),
                )
                // `hasDevices` comes only from whether `state.devices` is empty. The probe
                // snapshot is passed unchanged.
                ControllersPage.INPUT_TEST -> ControllerInputTestPanel(
                    probe = probe,
                    hasDevices = state.devices.isNotEmpty(),
                    onTestingChanged = onTestingChanged,
                    focusCoordinator = focusCoordinator,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // The strip is composed only when `state.error` is non-null. It sits outside the weighted
        // body, so showing it shrinks the body rather than the footer.
        state.error?.let { error -> ControllersErrorStrip(error) }
        Spacer(modifier = Modifier.height(6.dp))
        // `showSelectHint` and `testing` are opposites, both taken from `probe.active`. `east` is
        // true only for the `NINTENDO_STYLE` preset.
        ControllersFooter(
            saving = state.saving,
            showSelectHint = !probe.active,
            onBack = remember(probe, onTestingChanged, onAction) {
                {
                    // This has the same branching as `handleBack` in `ControllersScreen`, so the
                    // footer's Back control and the Back key give the same result. Keep the two in
                    // step if either changes.
                    if (probe.active) {
                        // 입력 테스트 중에는 테스트만 멈춘다. 다시 Back을 누르면 화면을 빠져나간다.
                        onTestingChanged(false)
                    } else {
                        onAction(ControllersUiAction.Back)
                    }
                }
            },
            focusCoordinator = focusCoordinator,
            testing = probe.active,
            east = state.configuration.layoutPreset == ControllerLayoutPreset.NINTENDO_STYLE,
        )
    }
}

@Composable
private fun ControllersErrorStrip(message: String) {
    // The background is the theme's error colour at 14% alpha, and the text uses the full error
    // colour on top of it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.error.copy(alpha = 0.14f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun ControllersOverview(
    state: ControllersUiState,
    onAction: (ControllersUiAction) -> Unit,
    focusCoordinator: HandheldFocusCoordinator,
) {
    // The devices panel and the menu split the width that remains after the fixed 1 dp divider.
    // For example, a 601 dp row leaves 600 dp, giving 0.58 × 600 = 348 dp and 0.42 × 600 = 252 dp.
    Row(modifier = Modifier.fillMaxSize()) {
        ControllerDevicesPanel(
            state = state,
            onAction = onAction,
            focusCoordinator = focusCoordinator,
            modifier = Modifier
                .fillMaxHeight()
                .weight(0.58f),
        )
        // The divider has a fixed 1 dp width and no weight. Its 4 dp vertical padding keeps it
        // shorter than the panels beside it.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .padding(vertical = 4.dp)
                .width(1.dp)
                .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.46f)),
        )
        ControllerOverviewMenu(
            state = state,
            onAction = onAction,
            focusCoordinator = focusCoordinator,
            modifier = Modifier
                .fillMaxHeight()
                .weight(0.42f),
        )
    }
}

@Composable
private fun ControllersPageHeader(page: ControllersPage) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ControllerTitleGlyph(
                tint = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier
                    .width(25.dp)
                    .height(29.dp),
            )
            Text(
                text = stringResource(R.string.controllers_title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Medium,
            )
            // The "›" separator and the sub-title appear only when `headerLabelRes` is non-null,
            // that is, on every page except `OVERVIEW`, which shows the bare title.
            headerLabelRes(page)?.let { label ->
                Text(
                    text = "›",
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The test tag sits only on the sub-title text, so it is absent on the overview
                // page.
                Text(
                    text = stringResource(label),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.testTag("obnofen-controllers-page-title"),
                )
            }
        }
        // The divider's height comes from `HandheldShellMetrics.divider`, so it matches the
        // shell's other dividers. Its alpha is 0.52, slightly stronger than the overview split
        // line.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(HandheldShellMetrics.divider)
                .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.52f)),
        )
    }
}

/**
 * This returns the id of the control to focus first on each page. On `BUTTON_LAYOUT` the id
 * follows the saved preset, so the currently selected layout option gets focus.
 */
private fun initialControllersFocusId(state: ControllersUiState) = when (state.page) {
    ControllersPage.OVERVIEW -> ControllersFocusIds.OverviewTest
    ControllersPage.BUTTON_LAYOUT -> if (state.configurationLoading) {
        null
    } else {
        when (state.configuration.layoutPreset) {
            ControllerLayoutPreset.STANDARD -> ControllersFocusIds.StandardLayout
            ControllerLayoutPreset.NINTENDO_STYLE -> ControllersFocusIds.NintendoLayout
        }
    }
    ControllersPage.GAME_INPUT -> ControllersFocusIds.InputProfiles
    ControllersPage.INPUT_TEST -> ControllersFocusIds.TestToggle
}

/**
 * This returns a string resource id for the breadcrumb label, or null for `OVERVIEW`.
 * `ControllersPageHeader` uses null to hide the separator and the label together.
 */
private fun headerLabelRes(page: ControllersPage): Int? = when (page) {
    ControllersPage.OVERVIEW -> null
    ControllersPage.BUTTON_LAYOUT -> R.string.controllers_shell_layout_title
    ControllersPage.GAME_INPUT -> R.string.controllers_game_input_title
    ControllersPage.INPUT_TEST -> R.string.controllers_test_title
}
