/*
 * Shows an action dialog for the library game whose id matches the state's focused game id, titled
 * with that game's title. Its two menu rows hand off to the favorite and membership callbacks,
 * while the back button and any dismissal go to onDismissRequest. Initial focus is placed on the
 * favorite row through a requester tied to the game id.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus
import dev.obnofen.feature.library.LibraryUiState
import dev.obnofen.feature.library.R

@Composable
fun LibraryGameActionsDialog(
    state: LibraryUiState,
    onFavorite: () -> Unit,
    onMembership: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // When no game matches the focused id, including an empty games list, the composable returns
    // early and shows no dialog.
    val focused = state.games.firstOrNull { it.id == state.focusedGameId } ?: return
    // Keying on the game id gives a new requester when the focused game changes, so focus is set
    // again for the new game.
    val actionFocusRequester = remember(focused.id) { FocusRequester() }

    HandheldDialogFrame(
        title = focused.title,
        onDismissRequest = onDismissRequest,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                HandheldButton(
                    text = stringResource(R.string.library_back_button),
                    onClick = onDismissRequest,
                    primary = false,
                )
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The label and star marker both follow the favorite flag, so the row always offers
            // the opposite of the current state.
            LibraryDialogMenuRow(
                label = stringResource(if (focused.favorite) R.string.library_remove_favorite else R.string.library_add_favorite),
                onClick = onFavorite,
                leadingMarker = if (focused.favorite) "★" else "☆",
                modifier = Modifier.focusRequester(actionFocusRequester),
            )
            LibraryDialogMenuRow(
                label = stringResource(R.string.library_manage_membership),
                onClick = onMembership,
                leadingMarker = "›",
            )
        }
        // Uses the same requester as the favorite row and the same game-id key, so the focus
        // request belongs to the current game.
        RequestHandheldDialogFocus(focusRequester = actionFocusRequester, key = focused.id)
    }
}
