/*
 * Shows the dialog for whichever toolbar overlay is open and turns each choice in it into a
 * LibraryUiAction sent through onAction. Every dialog closes through onClose, whose flag says
 * whether focus should go back to the toolbar. The flag is false only when the choice opens
 * another editor or dialog. In those cases onClose runs before onAction; otherwise the action is
 * sent first and then the overlay closes.
 */
package dev.obnofen.feature.library.components

import androidx.compose.runtime.Composable
import dev.obnofen.feature.library.LibraryUiAction
import dev.obnofen.feature.library.LibraryUiState

@Composable
internal fun LibraryToolbarOverlayHost(
    state: LibraryUiState,
    overlay: LibraryToolbarOverlay?,
    onAction: (LibraryUiAction) -> Unit,
    onClose: (restoreToolbarFocus: Boolean) -> Unit,
) {
    when (overlay) {
        // With no overlay open, nothing is composed.
        null -> Unit
        LibraryToolbarOverlay.SECTIONS -> LibrarySectionsDialog(
            state = state,
            onSectionSelected = { section ->
                onAction(LibraryUiAction.SectionSelected(section))
                onClose(true)
            },
            onCreateGroup = {
                onClose(false)
                onAction(LibraryUiAction.GroupCreateRequested)
            },
            onDismissRequest = { onClose(true) },
        )
        // Each edit to the query is sent at once and the dialog stays open; only a dismiss closes
        // it.
        LibraryToolbarOverlay.SEARCH -> LibrarySearchDialog(
            query = state.searchText,
            onQueryChanged = { text -> onAction(LibraryUiAction.SearchChanged(text)) },
            onDismissRequest = { onClose(true) },
        )
        // Choosing a sort, a filter or a direction does not close this dialog; only a dismiss
        // does.
        LibraryToolbarOverlay.SORT_FILTER -> LibrarySortFilterDialog(
            sort = state.sort,
            filter = state.filter,
            descending = state.descending,
            onSortSelected = { selected -> onAction(LibraryUiAction.SortSelected(selected)) },
            onFilterSelected = { selected -> onAction(LibraryUiAction.FilterSelected(selected)) },
            onDirectionToggled = { onAction(LibraryUiAction.SortDirectionToggled) },
            onDismissRequest = { onClose(true) },
        )
        LibraryToolbarOverlay.GAME_OPTIONS -> LibraryGameActionsDialog(
            state = state,
            onFavorite = {
                onAction(LibraryUiAction.FavoriteFocusedToggled)
                onClose(true)
            },
            onMembership = {
                onClose(false)
                onAction(LibraryUiAction.MembershipEditorRequested)
            },
            onDismissRequest = { onClose(true) },
        )
        // The dialog reports whether its action opens another dialog, and focus returns to the
        // toolbar only when it does not.
        LibraryToolbarOverlay.GROUP_OPTIONS -> LibraryGroupOptionsDialog(
            state = state,
            onAction = { action, opensAnotherDialog ->
                onClose(!opensAnotherDialog)
                onAction(action)
            },
            onDismissRequest = { onClose(true) },
        )
    }
}
