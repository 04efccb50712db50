/*
 * Shows a dialog listing options of any type, marks the one equal to the current selection and
 * lets the user pick another or go back. LibraryChoiceDialog builds the frame, a back button wired
 * to the dismiss callback, and a lazy list of ChoiceRow entries. Only rows whose option equals the
 * selection receive the shared focus requester; such a row attaches it to its modifier and asks
 * for focus. A row click only passes its option to onSelected, so closing the dialog or changing
 * the selection is left to the caller.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogColors
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.HandheldDialogRow
import dev.obnofen.core.designsystem.HandheldSelectionMark
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus
import dev.obnofen.feature.library.R

@Composable
internal fun <T> LibraryChoiceDialog(
    title: String,
    options: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelected: (T) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // A new requester per selection so the selected row takes focus again.
    val selectedFocus = remember(selected) { FocusRequester() }
    HandheldDialogFrame(
        title = title,
        onDismissRequest = onDismissRequest,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // The only action is a non-primary button that calls onDismissRequest.
                HandheldButton(
                    text = stringResource(R.string.library_back_button),
                    onClick = onDismissRequest,
                    primary = false,
                )
            }
        },
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            items(options) { option ->
                val isSelected = option == selected
                // The label lambda is composable, so it runs here for each item within
                // composition.
                val optionLabel = label(option)
                ChoiceRow(
                    label = optionLabel,
                    selected = isSelected,
                    onClick = remember(onSelected, option) { { onSelected(option) } },
                    initialFocusRequester = selectedFocus.takeIf { isSelected },
                )
            }
        }
    }
}

/**
 * Draws one option row and, when handed a requester, both attaches it and requests focus for it.
 */
@Composable
private fun ChoiceRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    initialFocusRequester: FocusRequester?,
) {
    HandheldDialogRow(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (initialFocusRequester != null) {
                    Modifier.focusRequester(initialFocusRequester)
                } else {
                    // An empty Modifier leaves the chain unchanged for rows without a requester.
                    Modifier
                },
            ),
        selected = selected,
        content = { focused ->
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = HandheldDialogColors.primaryText,
                fontWeight = if (selected || focused) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyLarge,
            )
            HandheldSelectionMark(selected = selected)
        },
    )
    // Only a row holding the requester issues the focus request. The label is passed as its
    // key.
    initialFocusRequester?.let { request ->
        RequestHandheldDialogFocus(focusRequester = request, key = label)
    }
}
