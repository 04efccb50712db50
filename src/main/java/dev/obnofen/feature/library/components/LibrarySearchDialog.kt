/*
 * Shows a dialog for editing a library search query: the caller owns the query text and gets every
 * change through onQueryChanged. Clear and Done sit in the action row, and both Done and the
 * field's onDone close the dialog through onDismissRequest. The Done button's FocusRequester is
 * passed to RequestHandheldDialogFocus. Outside touch mode, the text field cannot take focus until
 * Done has held focus once.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.HandheldDialogTextField
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus
import dev.obnofen.feature.library.R

@Composable
fun LibrarySearchDialog(
    query: String,
    onQueryChanged: (String) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Remembered so the same requester links the Done button's modifier and
    // RequestHandheldDialogFocus across recompositions.
    val doneFocus = remember { FocusRequester() }
    val inputModeManager = LocalInputModeManager.current
    // In touch mode the search field is focusable right away; otherwise only once the Done button has taken focus.
    var searchFieldFocusable by remember {
        // Read only on first composition, since remember has no key, so a later change of input
        // mode does not reset the flag.
        mutableStateOf(inputModeManager.inputMode == InputMode.Touch)
    }

    HandheldDialogFrame(
        title = stringResource(R.string.library_search_software),
        onDismissRequest = onDismissRequest,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Clearing sends an empty string to the caller, and the button is disabled when
                // the query is already empty.
                HandheldButton(
                    text = stringResource(R.string.library_clear_button),
                    onClick = { onQueryChanged("") },
                    modifier = Modifier.weight(1f),
                    enabled = query.isNotEmpty(),
                    primary = false,
                )
                // The focus callback only ever sets the flag to true, so once Done has held focus
                // the field stays focusable while the dialog is shown.
                HandheldButton(
                    text = stringResource(R.string.library_done_button),
                    onClick = onDismissRequest,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(doneFocus)
                        .onFocusChanged { state ->
                            if (state.hasFocus) searchFieldFocusable = true
                        },
                    primary = false,
                )
            }
            RequestHandheldDialogFocus(doneFocus, key = Unit)
        },
    ) {
        // For example, with a keypad before Done has focus, canFocus is false and focus cannot
        // move into the field.
        HandheldDialogTextField(
            value = query,
            onValueChange = onQueryChanged,
            label = stringResource(R.string.library_software_name),
            modifier = Modifier.focusProperties { canFocus = searchFieldFocusable },
            onDone = onDismissRequest,
        )
    }
}
