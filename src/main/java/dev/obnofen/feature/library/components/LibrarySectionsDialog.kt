/*
 * Shows a dialog for picking which library section to view, with the three fixed sections followed
 * by one entry per group, plus buttons to create a group or go back. The section list is rebuilt
 * from state on every composition, and each row is keyed by libraryKey. The row equal to
 * state.section carries a focus requester, which RequestHandheldDialogFocus is given, keyed on
 * that section.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus
import dev.obnofen.core.domain.LibrarySection
import dev.obnofen.feature.library.LibraryUiState
import dev.obnofen.feature.library.R

@Composable
internal fun LibrarySectionsDialog(
    state: LibraryUiState,
    onSectionSelected: (LibrarySection) -> Unit,
    onCreateGroup: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Keying remember on state.section makes a new requester whenever the selection changes, so
    // the requester handed to RequestHandheldDialogFocus is the one on the newly selected row.
    val currentSectionFocusRequester = remember(state.section) { FocusRequester() }

    // The order is fixed as All, Recent, Favorites, then groups in state.groups order; with no
    // groups the list holds just the three fixed entries.
    val sections = buildList {
        add(LibrarySection.All)
        add(LibrarySection.Recent)
        add(LibrarySection.Favorites)
        state.groups.forEach { group ->
            add(LibrarySection.Group(id = group.id))
        }
    }

    HandheldDialogFrame(
        title = stringResource(R.string.library_groups),
        onDismissRequest = onDismissRequest,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The callback is passed through unchanged, and the dialog does not dismiss itself
                // on this click.
                HandheldButton(
                    text = stringResource(R.string.library_create_group_button),
                    onClick = onCreateGroup,
                    modifier = Modifier.weight(1f),
                    primary = true,
                )
                // Back reuses onDismissRequest, so it acts the same as dismissing the frame.
                HandheldButton(
                    text = stringResource(R.string.library_back_button),
                    onClick = onDismissRequest,
                    modifier = Modifier.weight(1f),
                    primary = false,
                )
            }
        },
        content = {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 210.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // LazyColumn needs unique keys, so group ids must be distinct from each other.
                items(
                    items = sections,
                    key = { section -> section.libraryKey() },
                ) { section ->
                    val selected = state.section == section
                    // If no row equals state.section, for example a group missing from
                    // state.groups, no row gets the focus requester.
                    LibraryGroupDialogItem(
                        title = section.libraryLabel(state.groups),
                        selected = selected,
                        onClick = { onSectionSelected(section) },
                        modifier = if (selected) Modifier.focusRequester(currentSectionFocusRequester) else Modifier,
                    )
                }
            }
            RequestHandheldDialogFocus(currentSectionFocusRequester, key = state.section)
        },
    )
}

/**
 * Group(id = 7) gives "group-7". No fixed key starts with "group-", so fixed and group keys cannot
 * collide.
 */
internal fun LibrarySection.libraryKey(): String = when (this) {
    LibrarySection.All -> "all"
    LibrarySection.Recent -> "recent"
    LibrarySection.Favorites -> "favorites"
    is LibrarySection.Group -> "group-$id"
}
