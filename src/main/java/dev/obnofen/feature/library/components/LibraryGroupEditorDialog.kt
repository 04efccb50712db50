/*
 * Shows a modal dialog that either creates a library group, when editor.groupId is null, or
 * renames an existing one. The caller owns all state: typed text goes out through onNameChanged,
 * and both the Save button and the keyboard's done action call onConfirm. While busy is true, the
 * text field, both buttons, dismissal and keyboard submit are all disabled, and Save shows a
 * saving label instead. Initial focus goes to Cancel and is requested again when the group id
 * changes.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import dev.obnofen.core.designsystem.HandheldDialogTextField
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus
import dev.obnofen.feature.library.GroupEditorUi
import dev.obnofen.feature.library.R

@Composable
fun LibraryGroupEditorDialog(
    editor: GroupEditorUi,
    busy: Boolean,
    onNameChanged: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Remembered so the same requester survives recomposition; it is attached to the Cancel button
    // and handed to RequestHandheldDialogFocus.
    val cancelFocus = remember { FocusRequester() }
    // The dismiss lambda is rebuilt whenever busy or the callback changes, so dismiss requests
    // arriving during a save are dropped.
    HandheldDialogFrame(
        title = stringResource(
            if (editor.groupId == null) R.string.library_create_group
            else R.string.library_rename_group,
        ),
        onDismissRequest = remember(busy, onDismissRequest) {
            { if (!busy) onDismissRequest() }
        },
        dismissEnabled = !busy,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The button calls onDismissRequest unguarded, so only enabled = !busy keeps it
                // from closing the dialog mid-save.
                HandheldButton(
                    text = stringResource(R.string.library_cancel_button),
                    onClick = onDismissRequest,
                    modifier = Modifier.weight(1f).focusRequester(cancelFocus),
                    enabled = !busy,
                    false,
                )
                // Both buttons take weight 1f and split the row width equally.
                HandheldButton(
                    text = stringResource(
                        if (busy) R.string.library_saving_button else R.string.library_save_button
                    ),
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                )
            }
            RequestHandheldDialogFocus(cancelFocus, enabled = !busy, key = editor.groupId)
        },
    ) {
        HandheldDialogTextField(
            value = editor.name,
            onValueChange = onNameChanged,
            label = stringResource(R.string.library_group_name),
            enabled = !busy,
            error = editor.validationError?.let {
                // The kind of validation error is ignored, and any non-null value shows this same
                // message.
                stringResource(R.string.library_group_name_error)
            },
            // Submitting from the keyboard is disabled while a save is in progress
            onDone = if (busy) null else onConfirm,
        )
    }
}
