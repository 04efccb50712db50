/*
 * Renders the home screen's horizontal row of system shortcuts, plus a thin divider drawn
 * separately. HomeSystemRail centres a capped-width, horizontally scrollable Row inside a
 * fixed-height box and emits one SystemActionEntry for each element of HOME_SYSTEM_ACTIONS, in
 * list order. Each entry registers its focus id with the shared HandheldFocusCoordinator and
 * reports its action and resolved label upward when focused. Clicking an entry dispatches its
 * action through onAction. HomeBottomDivider shares no state with the rail and can be placed
 * independently.
 */
package dev.obnofen.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.FocusedSurface
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldFocusTreatment
import dev.obnofen.core.designsystem.HandheldShellMetrics
import dev.obnofen.core.designsystem.handheldFocusTarget

/**
 * Hosts provide one coordinator for the whole rail and receive both focus and click events;
 * onFocusedLabelChanged defaults to a no-op, so callers that only track the focused action can
 * omit it.
 */
@Composable
fun HomeSystemRail(
    focusCoordinator: HandheldFocusCoordinator,
    onAction: (HomeUiAction) -> Unit,
    onFocusedActionChanged: (HomeUiAction) -> Unit,
    onFocusedLabelChanged: (String) -> Unit = { _ -> },
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(HOME_SYSTEM_RAIL_HEIGHT)
            .testTag("obnofen-home-system-rail"),
        contentAlignment = Alignment.Center,
    ) {
        // The maximum width is exactly one entry width per action, seven widths for the current
        // list. On a wide screen the Row is therefore no wider than its content and the outer Box
        // centres it. On a narrow screen the Row shrinks below that cap and horizontalScroll lets
        // the remaining entries be scrolled into view.
        Row(
            modifier = Modifier
                .widthIn(max = HandheldShellMetrics.systemEntryWidth * HOME_SYSTEM_ACTIONS.size)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HOME_SYSTEM_ACTIONS.forEach { action ->
                SystemActionEntry(
                    action = action,
                    focusCoordinator = focusCoordinator,
                    onAction = onAction,
                    onFocusedActionChanged = onFocusedActionChanged,
                    onFocusedLabelChanged = onFocusedLabelChanged,
                )
            }
        }
    }
}

@Composable
private fun SystemActionEntry(
    action: SystemAction,
    focusCoordinator: HandheldFocusCoordinator,
    onAction: (HomeUiAction) -> Unit,
    onFocusedActionChanged: (HomeUiAction) -> Unit,
    onFocusedLabelChanged: (String) -> Unit,
) {
    // This state is local to one entry, survives recomposition through remember, and is used only
    // to choose the icon tint. Focus routing itself is left to the coordinator.
    var focused by remember { mutableStateOf(false) }
    // The label is resolved once per composition and reused for the accessibility description and
    // for both label callbacks, so all three always carry the same text.
    val label = stringResource(action.labelRes)
    Box(
        modifier = Modifier.width(HandheldShellMetrics.systemEntryWidth),
        contentAlignment = Alignment.Center,
    ) {
        FocusedSurface(
            onClick = { onAction(action.action) },
            treatment = HandheldFocusTreatment.ROUND_ICON,
            modifier = Modifier
                .size(HandheldShellMetrics.systemIcon)
                .testTag("obnofen-action-home-${action.tagSuffix}")
                .semantics { contentDescription = label }
                .onFocusChanged {
                    // hasFocus is also true when a descendant holds focus, so the entry counts as
                    // focused while focus is anywhere inside it.
                    focused = it.hasFocus
                    // The label is reported from this handler as well as from onFocused below, so
                    // a listener can receive the same label more than once for a single focus
                    // change. Receivers should treat repeated values as harmless.
                    if (it.hasFocus) onFocusedLabelChanged(label)
                }
                .handheldFocusTarget(action.focusId, focusCoordinator),
            onFocused = {
                onFocusedActionChanged(action.action)
                onFocusedLabelChanged(label)
            },
            containerColor = Color.Transparent,
            shape = CircleShape,
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                HomeGlyphIcon(
                    icon = action.icon,
                    modifier = Modifier.size(25.dp),
                    tint = if (focused) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        }
    }
}

@Composable
fun HomeBottomDivider() {
    // The divider spans the full width, takes its height from the shared metrics, and uses the
    // theme outline colour at 45% opacity to keep it subdued.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(HandheldShellMetrics.divider)
            .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.45f))
            .testTag("obnofen-home-footer-divider"),
    )
}

/**
 * Each entry ties an icon, label, test-tag suffix, focus id and dispatched action together. The
 * tag becomes "obnofen-action-home-<suffix>".
 */
private val HOME_SYSTEM_ACTIONS = listOf(
    SystemAction(
        icon = HomeSystemIcon.ALL_GAMES,
        labelRes = R.string.home_all_games,
        tagSuffix = "library",
        focusId = HomeFocusIds.allGames,
        action = HomeUiAction.AllGamesRequested,
    ),
    SystemAction(
        icon = HomeSystemIcon.GAME_CENTER,
        labelRes = R.string.home_game_center,
        tagSuffix = "game-center",
        focusId = HomeFocusIds.gameCenter,
        action = HomeUiAction.GameCenterRequested,
    ),
    SystemAction(
        icon = HomeSystemIcon.CLOUD_LIBRARY,
        labelRes = R.string.home_cloud_library,
        tagSuffix = "cloud-library",
        focusId = HomeFocusIds.cloudLibrary,
        action = HomeUiAction.CloudLibraryRequested,
    ),
    SystemAction(
        icon = HomeSystemIcon.CONTROLLERS,
        labelRes = R.string.home_controllers,
        tagSuffix = "controllers",
        focusId = HomeFocusIds.controllers,
        action = HomeUiAction.ControllersRequested,
    ),
    SystemAction(
        icon = HomeSystemIcon.CAPTURES,
        labelRes = R.string.home_captures,
        tagSuffix = "captures",
        focusId = HomeFocusIds.captures,
        action = HomeUiAction.CapturesRequested,
    ),
    SystemAction(
        icon = HomeSystemIcon.SETTINGS,
        labelRes = R.string.home_settings,
        tagSuffix = "settings",
        focusId = HomeFocusIds.settings,
        action = HomeUiAction.SettingsRequested,
    ),
    SystemAction(
        icon = HomeSystemIcon.POWER,
        labelRes = R.string.home_exit,
        tagSuffix = "exit",
        focusId = HomeFocusIds.exit,
        action = HomeUiAction.ExitRequested,
    ),
)

/**
 * The rail's height is fixed regardless of content; the round icons, sized by the shared metrics,
 * are centred vertically within it by the Row's alignment.
 */
private val HOME_SYSTEM_RAIL_HEIGHT = 58.dp
