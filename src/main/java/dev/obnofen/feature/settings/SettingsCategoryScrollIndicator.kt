/*
 * Draws a thin vertical scrollbar beside a lazy list. A derived state turns the list's layout info
 * into a thumb length fraction and a scroll progress. A Canvas then paints a faint full-height
 * track with a wider thumb placed by those values. Nothing is drawn while the list is not laid out
 * or all its items fit.
 */
package dev.obnofen.feature.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun SettingsCategoryScrollIndicator(
    state: LazyListState,
    modifier: Modifier = Modifier,
) {
    // Keyed on state, so a new list state rebuilds the derivation, and readers see changes only
    // when the computed result changes.
    val metrics by remember(state) {
        derivedStateOf {
            val layout = state.layoutInfo
            val visible = layout.visibleItemsInfo
            val total = layout.totalItemsCount
            // No indicator when nothing is laid out or every item already fits on screen.
            if (visible.isEmpty() || total <= visible.size) return@derivedStateOf null
            val firstVisible = visible.minOf { it.index }
            val lastVisible = visible.maxOf { it.index }
            // Counts the index span, so partly visible edge items count as visible. For items 10
            // to 14 of 50: span 5, fraction 5/50 = 0.1, raised to 0.12, and progress 10/45 ≈ 0.22.
            val visibleCount = lastVisible - firstVisible + 1
            SettingsScrollMetrics(
                thumbFraction = (visibleCount.toFloat() / total).coerceIn(0.12f, 1f),
                progress = (firstVisible.toFloat() / maxOf(1, total - visibleCount)).coerceIn(0f, 1f),
            )
        }
    }
    val current = metrics ?: return
    val trackColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f)
    val thumbColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.68f)
    Canvas(
        modifier = modifier
            .width(3.dp)
            .fillMaxHeight()
            .padding(vertical = 5.dp)
            .testTag("obnofen-settings-category-scrollbar"),
    ) {
        val trackWidth = 1.dp.toPx()
        val thumbWidth = 2.dp.toPx()
        val corner = CornerRadius(trackWidth / 2f)
        // The 20dp minimum keeps the thumb grabbable on very long lists.
        val thumbHeight = (size.height * current.thumbFraction).coerceAtLeast(20.dp.toPx())
        // Only the space left below the thumb is scaled, so at progress 1 the thumb's bottom meets
        // the track's bottom.
        val thumbTop = ((size.height - thumbHeight) * current.progress)
        // The track and thumb are each centred horizontally in the 3dp-wide canvas.
        drawRoundRect(
            color = trackColor,
            topLeft = Offset((size.width - trackWidth) / 2f, 0f),
            size = Size(trackWidth, size.height),
            cornerRadius = corner,
        )
        drawRoundRect(
            color = thumbColor,
            topLeft = Offset((size.width - thumbWidth) / 2f, thumbTop),
            size = Size(thumbWidth, thumbHeight),
            cornerRadius = CornerRadius(thumbWidth / 2f),
        )
    }
}
