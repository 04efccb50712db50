/*
 * Draws one clickable menu row: a title, an optional short value on the right and a trailing
 * marker, inside a transparent rectangular FocusedSurface that handles clicks and focus. The
 * nullable selected flag picks the row kind and drives accessibility state, title weight and the
 * trailing marker together.
 */
package dev.obnofen.feature.controllers.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.FocusedSurface
import dev.obnofen.core.designsystem.HandheldFocusTreatment
import dev.obnofen.core.designsystem.HandheldSelectionMark

/**
 * Pass selected as null for a plain navigation row; true or false makes it a selectable row. The
 * row is at least 52 dp tall whatever its text.
 */
@Composable
fun ControllerMenuRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    selected: Boolean? = null,
    enabled: Boolean = true,
) {
    // The selected semantics property is set only when selected is non-null, so navigation rows
    // expose no selection state to accessibility services.
    FocusedSurface(
        onClick = onClick,
        treatment = HandheldFocusTreatment.ARTWORK,
        modifier = modifier
            .heightIn(min = 52.dp)
            .semantics { if (selected != null) this.selected = selected },
        enabled = enabled,
        shape = RectangleShape,
        containerColor = Color.Transparent,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the title all the width left over by the subtitle and marker, so a
            // long title wraps to at most three lines and then ellipsizes instead of pushing them
            // off. A disabled row draws it in onSurfaceVariant at 55% alpha.
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = if (enabled) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (selected == true) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                // Unweighted and single-line, so the subtitle keeps its natural width beside the
                // title.
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                )
            }
            // Selectable rows show a mark; plain navigation rows show a chevron.
            if (selected != null) {
                HandheldSelectionMark(selected = selected, enabled = enabled)
            } else {
                Text(
                    "›",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
    }
}
