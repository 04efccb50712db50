/*
 * Builds the game-input page of the controllers screen as a vertically scrolling column: a scope
 * line, two menu rows each followed by a muted description, and a closing troubleshooting note.
 * Each row has its own test tag and is passed to handheldFocusTarget with the shared coordinator
 * and a distinct focus id. Rows do nothing on their own when clicked; each sends one fixed action
 * through onAction, so the caller decides what opening profiles or games means. Apart from the
 * scroll position, the panel keeps no state.
 */
package dev.obnofen.feature.controllers.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.feature.controllers.ControllersFocusIds
import dev.obnofen.feature.controllers.ControllersUiAction
import dev.obnofen.feature.controllers.R

/**
 * The caller's modifier goes first in the chain, so any outer sizing or padding wraps the scroll
 * and the test tag.
 */
@Composable
internal fun ControllerGameInputPanel(
    onAction: (ControllersUiAction) -> Unit,
    focusCoordinator: HandheldFocusCoordinator,
    modifier: Modifier = Modifier,
) {
    // rememberScrollState keeps the scroll offset across recompositions, so data changes don't
    // jump the page back to the top.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .testTag("obnofen-controllers-game-input-page"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.controllers_game_input_scope),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The click lambda is remembered with onAction as its key, so the row gets the same
        // instance until the caller passes a new callback, which saves needless recomposition of
        // the row.
        ControllerMenuRow(
            title = stringResource(R.string.controllers_profiles),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("obnofen-action-controllers-profiles")
                .handheldFocusTarget(
                    focusId = ControllersFocusIds.InputProfiles,
                    coordinator = focusCoordinator,
                ),
            onClick = remember(onAction) { { onAction(ControllersUiAction.OpenInputProfiles) } },
        )
        Text(
            text = stringResource(R.string.controllers_profiles_description),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Built the same way as the profiles row, but it sends OpenGames under the Games focus id.
        ControllerMenuRow(
            title = stringResource(R.string.controllers_choose_game),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("obnofen-action-controllers-games")
                .handheldFocusTarget(
                    focusId = ControllersFocusIds.Games,
                    coordinator = focusCoordinator,
                ),
            onClick = remember(onAction) { { onAction(ControllersUiAction.OpenGames) } },
        )
        Text(
            text = stringResource(R.string.controllers_choose_game_description),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Plain text that is not a focus target, so focus moves only between the two rows.
        Text(
            text = stringResource(R.string.controllers_game_troubleshooting),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
