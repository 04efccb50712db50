/*
 * Shows the library screen's modal dialogs from UI state. Each dialog appears only while its
 * matching state field is non-null, and user input is passed on as a LibraryUiAction instead of
 * changing state here. The shared operationInProgress flag is passed to all three dialogs as busy.
 */
package dev.obnofen.feature.library.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.obnofen.core.designsystem.HandheldConfirmationDialog
import dev.obnofen.feature.library.LibraryUiAction
import dev.obnofen.feature.library.LibraryUiState
import dev.obnofen.feature.library.R

/**
 * The three checks are independent, so if several state fields are set at once, their dialogs are
 * all composed in this order.
 */
@Composable
internal fun LibraryDialogs(
    state: LibraryUiState,
    onAction: (LibraryUiAction) -> Unit,
) {
    // Each name edit is sent as GroupNameChanged, so the text the editor shows comes back through
    // state.
    state.groupEditor?.let { editor ->
        LibraryGroupEditorDialog(
            editor = editor,
            busy = state.operationInProgress,
            onNameChanged = { onAction(LibraryUiAction.GroupNameChanged(it)) },
            onConfirm = { onAction(LibraryUiAction.GroupEditorConfirmed) },
            onDismissRequest = { onAction(LibraryUiAction.GroupEditorDismissed) },
        )
    }

    // Toggling a group sends only its id, not the group object.
    state.membershipEditorGameId?.let { gameId ->
        LibraryMembershipDialog(
            gameId = gameId,
            groups = state.groups,
            busy = state.operationInProgress,
            onMembershipToggled = { onAction(LibraryUiAction.MembershipToggled(it.id)) },
            onDismissRequest = { onAction(LibraryUiAction.MembershipEditorDismissed) },
        )
    }

    // While an operation runs, the confirm label switches to the deleting text, and the same flag
    // is passed as busy.
    state.deleteGroupConfirmation?.let { group ->
        HandheldConfirmationDialog(
            title = stringResource(R.string.library_delete_group_title, group.name),
            message = stringResource(R.string.library_delete_group_message),
            confirmText = stringResource(
                if (state.operationInProgress) R.string.library_deleting else R.string.library_delete_group,
            ),
            onConfirm = { onAction(LibraryUiAction.GroupDeleteConfirmed) },
            onDismiss = { onAction(LibraryUiAction.GroupDeleteDismissed) },
            dismissLabel = stringResource(R.string.library_cancel),
            busy = state.operationInProgress,
            // Outside dismissal is ignored while the deletion is running.
            onDismissRequest = {
                if (!state.operationInProgress) onAction(LibraryUiAction.GroupDeleteDismissed)
            },
        )
    }
}
