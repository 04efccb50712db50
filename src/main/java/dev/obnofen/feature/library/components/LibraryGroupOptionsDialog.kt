/*
 * Shows a dialog of options for the library group that is open as the current section: rename it,
 * move it left or right, remove the focused game from it, or delete it. Each row sends a
 * LibraryUiAction to onAction with a Boolean flag. Rename and delete pass true and the other rows
 * pass false. All rows are disabled while state.operationInProgress is set, and focus starts on
 * the rename row.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import dev.obnofen.core.domain.LibrarySection
import dev.obnofen.feature.library.GameGroupUi
import dev.obnofen.feature.library.LibraryUiAction
import dev.obnofen.feature.library.LibraryUiState
import dev.obnofen.feature.library.R

@Composable
fun LibraryGroupOptionsDialog(
    state: LibraryUiState,
    onAction: (LibraryUiAction, Boolean) -> Unit,
    onDismissRequest: () -> Unit
) {
    // Nothing is drawn unless the section is a group that still exists in state.groups.
    val groupId = (state.section as? LibrarySection.Group)?.id ?: return
    // indexOfFirst gives -1 when no group matches, and getOrNull(-1) then returns null, so the
    // early return below also covers a group that is no longer listed.
    val groupIndex = state.groups.indexOfFirst { it.id == groupId }
    val group = state.groups.getOrNull(groupIndex) ?: return
    // Keyed on the group id, so showing a different group creates a fresh requester instead of
    // reusing the old one.
    val firstFocus = remember(group.id) { FocusRequester() }

    HandheldDialogFrame(
        title = group.name,
        onDismissRequest = onDismissRequest,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                HandheldButton(
                    text = stringResource(R.string.library_back_button),
                    onClick = onDismissRequest,
                    primary = false
                )
            }
        }
    ) {
        // Five rows are taller than the frame, so the body scrolls to keep each row reachable.
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Each click lambda is remembered per onAction, so recomposition keeps the same
            // instance until the callback itself changes.
            LibraryDialogMenuRow(
                label = stringResource(R.string.library_rename_group),
                onClick = remember(onAction) { { onAction(LibraryUiAction.GroupRenameRequested, true) } },
                modifier = Modifier.focusRequester(firstFocus),
                enabled = !state.operationInProgress,
                trailing = "›"
            )
            // The first group, at index 0, has nothing to its left, so this row is disabled there.
            LibraryDialogMenuRow(
                label = stringResource(R.string.library_move_group_left),
                onClick = remember(onAction) { { onAction(LibraryUiAction.GroupMoved(-1), false) } },
                enabled = groupIndex > 0 && !state.operationInProgress,
                trailing = "←"
            )
            // For example, with three groups lastIndex is 2, so only indices 0 and 1 can move
            // right and the last group cannot.
            LibraryDialogMenuRow(
                label = stringResource(R.string.library_move_group_right),
                onClick = remember(onAction) { { onAction(LibraryUiAction.GroupMoved(1), false) } },
                enabled = groupIndex in 0 until state.groups.lastIndex && !state.operationInProgress,
                trailing = "→"
            )
            // Needs a focused game, since the action works on that game's membership.
            LibraryDialogMenuRow(
                label = stringResource(R.string.library_remove_from_group),
                onClick = remember(onAction) {
                    { onAction(LibraryUiAction.FocusedGameMembershipToggled, false) }
                },
                enabled = state.focusedGameId != null && !state.operationInProgress
            )
            LibraryDialogMenuRow(
                label = stringResource(R.string.library_delete_group),
                onClick = remember(onAction) { { onAction(LibraryUiAction.GroupDeleteRequested, true) } },
                enabled = !state.operationInProgress,
                destructive = true
            )
        }
        // Focus is requested only while no operation runs, and the request is keyed to the group
        // id so it fires again when the group changes.
        RequestHandheldDialogFocus(firstFocus, enabled = !state.operationInProgress, key = group.id)
    }
}
