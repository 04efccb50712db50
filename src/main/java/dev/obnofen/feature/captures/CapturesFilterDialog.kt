/*
 * Shows a dialog that lists every CapturesFilter value as a selectable row, followed by
 * maintenance actions (an optional support row, then generate report, then refresh) and a close
 * button. The caller owns both the selected filter and the busy flag. Clicks are only passed on
 * through the callbacks. While busy, every list row is disabled, which blocks selection and all
 * actions. Initial focus goes to the selected row through a FocusRequester that is created per
 * selection and then requested with RequestHandheldDialogFocus.
 */
package dev.obnofen.feature.captures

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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.obnofen.R
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogColors
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.HandheldDialogRow
import dev.obnofen.core.designsystem.HandheldSelectionMark
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus

/**
 * The dialog never changes the selection itself, so the checkmark moves only after the caller
 * passes the new filter back as selected.
 */
@Composable
fun CapturesFilterDialog(
    selected: CapturesFilter,
    busy: Boolean,
    onSelected: (CapturesFilter) -> Unit,
    onGenerateReport: () -> Unit,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit,
    onSupportRequested: (() -> Unit)? = null,
) {
    // Keyed on selected, so each selection change creates a fresh requester for the newly selected
    // row, and no requester carries over from the previous one.
    val selectedFocus = remember(selected) { FocusRequester() }
    HandheldDialogFrame(
        title = stringResource(R.string.captures_filter_title),
        onDismissRequest = onDismiss,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // The close button gets no busy flag, so the dialog can still be dismissed while
                // every list row is disabled.
                HandheldButton(
                    text = stringResource(R.string.captures_close_button),
                    onClick = onDismiss,
                )
            }
        },
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Rows follow the declaration order of CapturesFilter.entries, so a new constant adds
            // a row and needs a labelRes mapping.
            items(CapturesFilter.entries) { filter ->
                // Only the currently selected filter row receives the initial dialog focus.
                val selectionTarget =
                    if (filter == selected) Modifier.focusRequester(selectedFocus) else Modifier
                CapturesFilterRow(
                    label = stringResource(filter.labelRes()),
                    selected = filter == selected,
                    enabled = !busy,
                    onClick = {
                        if (filter != selected) {
                            // Clicking the row that is already selected does nothing, so
                            // onSelected is called only when the filter actually changes.
                            onSelected(filter)
                        }
                    },
                    modifier = selectionTarget,
                )
            }
            // The support row is added only when a callback is given. Row order is therefore
            // filters, optional support, report, refresh.
            onSupportRequested?.let { onSupport ->
                item {
                    CapturesMaintenanceRow(
                        label = stringResource(R.string.support_title),
                        enabled = !busy,
                        tag = "support",
                        onClick = onSupport,
                    )
                }
            }
            item {
                CapturesMaintenanceRow(
                    label = stringResource(R.string.captures_generate_report),
                    enabled = !busy,
                    tag = "generate-report",
                    onClick = onGenerateReport,
                )
            }
            item {
                CapturesMaintenanceRow(
                    label = stringResource(R.string.captures_refresh),
                    enabled = !busy,
                    tag = "refresh",
                    onClick = onRefresh,
                )
            }
        }
        // Keyed on selected, so focus is requested again whenever the selection, and with it the
        // requester, changes.
        RequestHandheldDialogFocus(selectedFocus, key = selected)
    }
}

@Composable
private fun CapturesFilterRow(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // For example, a row that is selected but not focused keeps the primary text color and is
    // SemiBold. A focused row that is not selected uses the selection color and is also SemiBold.
    HandheldDialogRow(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        selected = selected,
    ) { focused ->
        Text(
            text = label,
            color = if (focused) HandheldDialogColors.selection else HandheldDialogColors.primaryText,
            fontWeight = if (selected || focused) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        // The mark shows only the selection, while focus shows through the text color. The label's
        // weight of 1f pushes the mark to the row's end.
        HandheldSelectionMark(selected = selected)
    }
}

/**
 * Action rows have no selected state or selection mark, and their text is SemiBold only while
 * focused. They take no modifier, so the dialog's focus requester can never be attached to them.
 */
@Composable
private fun CapturesMaintenanceRow(
    label: String,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // The tag only varies the suffix; for example tag "refresh" gives the test tag
    // "obnofen-action-captures-refresh".
    HandheldDialogRow(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("obnofen-action-captures-$tag"),
        enabled = enabled,
    ) { focused ->
        Text(
            text = label,
            color = if (focused) HandheldDialogColors.selection else HandheldDialogColors.primaryText,
            fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
