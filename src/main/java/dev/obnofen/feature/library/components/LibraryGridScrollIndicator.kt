/*
 * Draws a thin vertical scrollbar for a lazy grid. A derived state turns the grid's visible range
 * into a thumb-size fraction and a scroll progress, and a Canvas paints a faint full-height track
 * with a rounded thumb over it.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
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
fun LibraryGridScrollIndicator(
    state: LazyGridState,
    modifier: Modifier = Modifier,
) {
    // Null when every item is already visible, in which case nothing is drawn.
    val metrics by remember(state) {
        // derivedStateOf makes readers recompose only when the computed metrics change, not on
        // every layout pass.
        derivedStateOf {
            val info = state.layoutInfo
            val visibleItems = info.visibleItemsInfo
            val totalItems = info.totalItemsCount
            if (visibleItems.isEmpty() || totalItems <= visibleItems.size) return@derivedStateOf null
            val first = visibleItems.minOf { it.index }
            val last = visibleItems.maxOf { it.index }
            val visibleRowCount = last - first + 1
            // Example: with 100 items and indices 20..39 visible, thumbFraction is 0.2 and
            // progress is 20/80 = 0.25. maxOf(1, ...) keeps the divisor non-zero, and the fraction
            // never drops below 8%.
            ScrollMetrics(
                thumbFraction = (visibleRowCount.toFloat() / totalItems.toFloat()).coerceIn(0.08f, 1f),
                progress = (first.toFloat() / maxOf(1, totalItems - visibleRowCount).toFloat()).coerceIn(0f, 1f),
            )
        }
    }

    val currentMetrics = metrics ?: return
    val trackColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.24f)
    val thumbColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f)

    Canvas(
        modifier = modifier
            .width(3.dp)
            .fillMaxHeight()
            .heightIn(min = 24.dp)
            .testTag("obnofen-library-scrollbar"),
    ) {
        val trackWidth = 1.dp.toPx()
        val thumbWidth = 2.dp.toPx()
        // The 20dp floor keeps the thumb visible on tall tracks; with a 400px track and fraction
        // 0.2, the thumb is 80px.
        val thumbHeight = maxOf(size.height * currentMetrics.thumbFraction, 20.dp.toPx())
        // Progress scales only the free space, so the thumb reaches the bottom exactly at 1; in
        // the example its top is (400 - 80) * 0.25 = 80px.
        val thumbTop = (size.height - thumbHeight) * currentMetrics.progress
        // The track is drawn first so the thumb paints over it, both centered horizontally.
        drawRoundRect(
            color = trackColor,
            topLeft = Offset(x = (size.width - trackWidth) / 2f, y = 0f),
            size = Size(width = trackWidth, height = size.height),
            cornerRadius = CornerRadius(trackWidth / 2f, trackWidth / 2f),
        )
        drawRoundRect(
            color = thumbColor,
            topLeft = Offset(x = (size.width - thumbWidth) / 2f, y = thumbTop),
            size = Size(width = thumbWidth, height = thumbHeight),
            cornerRadius = CornerRadius(thumbWidth / 2f, thumbWidth / 2f),
        )
    }
}
