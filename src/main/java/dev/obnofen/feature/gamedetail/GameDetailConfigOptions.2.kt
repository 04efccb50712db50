package dev.obnofen.feature.gamedetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldListRow
import dev.obnofen.core.designsystem.handheldSpinnerAnchorWidth
import dev.obnofen.core.designsystem.HandheldSpinnerItem
import dev.obnofen.core.designsystem.HandheldSpinnerMenu
import dev.obnofen.core.domain.RuntimeConfigEditor
import dev.obnofen.core.domain.RuntimeConfigEntry
import dev.obnofen.core.domain.RuntimeConfigStatus

@Composable
private fun ConfigEntryRow(
    entry: RuntimeConfigEntry,
    enabled: Boolean,
    creationOnly: Boolean = false,
    expanded: Boolean,
    onAction: (GameDetailUiAction) -> Unit,
) {
    Box(Modifier.fillMaxWidth()) {
        // Keyed on enabled, entry and onAction so the click never acts on a stale entry or a stale
        // enabled flag.
        val onClick = remember(enabled, entry, onAction) {
            {
                if (enabled) {
                    // If every option equals the current value, no option is found and nothing is
                    // sent.
                    if (entry.editor == RuntimeConfigEditor.TOGGLE) {
                        // A toggle switches to the first option that differs from the current value.
                        entry.options.firstOrNull { it.value != entry.value }?.let { next ->
                            onAction(GameDetailUiAction.ConfigValueSelected(entry.field, next.value))
                        }
                    } else {
                        onAction(GameDetailUiAction.ConfigFieldRequested(entry.field))
                    }
                }
            }
        }
        HandheldListRow(
            onClick = onClick,
            enabled = enabled,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Weight without fill lets a long name shrink and ellipsize, so the badge
                    // beside it stays visible.
                    Text(entry.displayName, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                    if (entry.status == RuntimeConfigStatus.METADATA_APPLIED) {
                        Text("Optimized", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary, maxLines = 1)
                    }
                }
                Text(entry.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // Only choice editors get a spinner, drawn over the row's bottom end; other non-toggle
        // editors open through ConfigFieldRequested from the row click.
        if (entry.editor == RuntimeConfigEditor.CHOICE || entry.editor == RuntimeConfigEditor.MULTI_CHOICE) {
            Box(Modifier.align(Alignment.BottomEnd).width(handheldSpinnerAnchorWidth)) {
                val items = entry.options.map { option ->
                    HandheldSpinnerItem(
                        key = option.value,
                        label = option.label,
                        selected = if (entry.editor == RuntimeConfigEditor.MULTI_CHOICE) option.value in entry.selectedValues else option.value == entry.value,
                    )
                }
                // Opening the menu sends the same request as a row click; whether it shows depends
                // only on the expanded flag passed in.
                val onMenuRequest = remember(onAction, entry) {
                    { onAction(GameDetailUiAction.ConfigFieldRequested(entry.field)) }
                }
                val onItemSelected = remember(entry, onAction) {
                    { option: HandheldSpinnerItem ->
                        if (entry.editor == RuntimeConfigEditor.MULTI_CHOICE) {
                            // Picking an option flips its membership. With "a" and "b" selected,
                            // picking "b" sends "a" and picking "c" adds it. Clearing the last one
                            // sends an empty string.
                            val nextValues = if (option.key in entry.selectedValues) entry.selectedValues - option.key else entry.selectedValues + option.key
                            onAction(GameDetailUiAction.ConfigValuesSelected(entry.field, nextValues.joinToString(",")))
                        } else {
                            onAction(GameDetailUiAction.ConfigValueSelected(entry.field, option.key))
                        }
                    }
                }
                HandheldSpinnerMenu(
                    expanded = expanded,
                    items = items,
                    onDismiss = onMenuRequest,
                    onSelect = onItemSelected,
                    enabled = enabled,
                )
            }
        }
    }
}
