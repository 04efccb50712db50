/*
 * Draws the two row kinds of the library dialogs, both inside HandheldDialogRow, which hands each
 * row's focused state to its content so the label turns semibold under focus. A menu row derives
 * one colour from its enabled and destructive flags and shares it with its markers, while a group
 * item always uses primary text and shows its tick through the selection mark.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldDialogColors
import dev.obnofen.core.designsystem.HandheldDialogRow
import dev.obnofen.core.designsystem.HandheldSelectionMark

/**
 * One command row of a library dialog: an optional leading marker, the label, an optional current
 * value and an optional trailing marker. Destructive rows take the error colour.
 */
@Composable
internal fun LibraryDialogMenuRow(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    value: String? = null,
    enabled: Boolean = true,
    leadingMarker: String? = null,
    trailing: String? = null,
    destructive: Boolean = false,
) {
    // Disabled is checked first, so a disabled destructive row shows dimmed secondary text, not
    // the error colour.
    val color = when {
        !enabled -> HandheldDialogColors.secondaryText.copy(alpha = 0.45f)
        destructive -> HandheldDialogColors.error
        else -> HandheldDialogColors.primaryText
    }
    HandheldDialogRow(onClick = onClick, modifier = modifier, enabled = enabled) { focused ->
        leadingMarker?.let { Text(it, Modifier.padding(end = 10.dp), color = color, style = MaterialTheme.typography.bodyLarge) }
        // The weight lets the label fill the leftover width, which pushes any value and trailing
        // marker to the row's end.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = color,
            fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The value keeps secondary text and the smaller style whether the row is disabled or
        // destructive.
        value?.let { Text(it, color = HandheldDialogColors.secondaryText, style = MaterialTheme.typography.bodyMedium) }
        trailing?.let { Text(it, color = color, style = MaterialTheme.typography.bodyLarge) }
    }
}

/** A section row of the groups dialog, ticked when it is the current section. */
@Composable
internal fun LibraryGroupDialogItem(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selected goes to the row and also keeps the title semibold when focus is elsewhere.
    HandheldDialogRow(onClick = onClick, modifier = modifier, selected = selected) { focused ->
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = HandheldDialogColors.primaryText,
            fontWeight = if (selected || focused) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyLarge,
        )
        HandheldSelectionMark(selected = selected)
    }
}
