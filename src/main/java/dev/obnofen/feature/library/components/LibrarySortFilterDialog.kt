/*
 * Shows the library's sort-and-filter dialog. It switches between an overview panel and two choice
 * lists, while the sort, filter and direction values stay with the caller. LibrarySortFilterDialog
 * remembers only which panel is showing. Choosing a sort or filter reports it through the matching
 * callback and then returns to the overview. SortFilterOverview shows the current values as rows
 * and asks for focus on the first row.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus
import dev.obnofen.core.domain.GameFilter
import dev.obnofen.core.domain.GameSort
import dev.obnofen.feature.library.R

/**
 * The dialog keeps no copy of sort, filter or descending. The rows show the values passed in, so
 * they change only after the caller passes new values back.
 */
@Composable
fun LibrarySortFilterDialog(
    sort: GameSort,
    filter: GameFilter,
    descending: Boolean,
    onSortSelected: (GameSort) -> Unit,
    onFilterSelected: (GameFilter) -> Unit,
    onDirectionToggled: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Which sub-panel of the dialog is currently shown.
    var panel by remember { mutableStateOf(SortFilterPanel.OVERVIEW) }

    // The panel is remembered, so it survives recomposition. It starts again at OVERVIEW whenever
    // the dialog newly enters composition.
    when (panel) {
        SortFilterPanel.OVERVIEW -> SortFilterOverview(
            sort = sort, filter = filter, descending = descending,
            onOpenSort = { panel = SortFilterPanel.SORT },
            onOpenFilter = { panel = SortFilterPanel.FILTER },
            onDirectionToggled = onDirectionToggled,
            onDismissRequest = onDismissRequest,
        )
        // Choosing a sort calls onSortSelected before switching back to the overview. Dismissing
        // the list also returns to the overview and leaves the whole dialog open.
        SortFilterPanel.SORT -> LibraryChoiceDialog(
            title = stringResource(R.string.library_sort_by),
            options = GameSort.entries,
            selected = sort,
            label = { it.libraryLabel() },
            onSelected = { onSortSelected(it); panel = SortFilterPanel.OVERVIEW },
            onDismissRequest = { panel = SortFilterPanel.OVERVIEW },
        )
        // Works like the sort branch, using the filter values and onFilterSelected.
        SortFilterPanel.FILTER -> LibraryChoiceDialog(
            title = stringResource(R.string.library_filter),
            options = GameFilter.entries,
            selected = filter,
            label = { it.libraryLabel() },
            onSelected = { onFilterSelected(it); panel = SortFilterPanel.OVERVIEW },
            onDismissRequest = { panel = SortFilterPanel.OVERVIEW },
        )
    }
}

@Composable
private fun SortFilterOverview(
    sort: GameSort,
    filter: GameFilter,
    descending: Boolean,
    onOpenSort: () -> Unit,
    onOpenFilter: () -> Unit,
    onDirectionToggled: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Remembered so the same requester stays attached to the Sort by row across recompositions.
    val initialFocus = remember { FocusRequester() }

    HandheldDialogFrame(
        title = stringResource(R.string.library_sort_filter_title),
        onDismissRequest = onDismissRequest,
        actions = {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Done only dismisses. Each change was already reported when it was made, so
                // nothing is left to apply here.
                HandheldButton(
                    text = stringResource(R.string.library_done_button),
                    onClick = onDismissRequest,
                    primary = false,
                )
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            LibraryDialogMenuRow(
                label = stringResource(R.string.library_sort_by),
                value = sort.libraryLabel(),
                modifier = Modifier.focusRequester(initialFocus),
                leadingMarker = "\u203a",
                onClick = onOpenSort,
            )
            LibraryDialogMenuRow(
                label = stringResource(R.string.library_filter),
                value = filter.libraryLabel(),
                leadingMarker = "\u203a",
                onClick = onOpenFilter,
            )
            // This row opens no list. Each click calls onDirectionToggled, and the text flips
            // between descending and ascending only when the caller passes the new descending
            // value.
            LibraryDialogMenuRow(
                label = stringResource(R.string.library_sort_order),
                value = stringResource(
                    if (descending) R.string.library_descending else R.string.library_ascending,
                ),
                leadingMarker = "\u2195",
                onClick = onDirectionToggled,
            )
        }
        // Points focus at the requester on the Sort by row, with the current sort passed as the
        // key.
        RequestHandheldDialogFocus(focusRequester = initialFocus, key = sort)
    }
}
