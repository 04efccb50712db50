/*
 * Shows the captures area in one of three states: a loading indicator, an empty message, or a
 * six-column lazy grid of artifact items with a thin scroll indicator drawn over its right edge.
 * CapturesGrid picks the state. It limits the empty and grid states to a top-centred column no
 * wider than 624 dp. The grid and its indicator share one LazyGridState, so the indicator sizes
 * and places its thumb from the grid's visible items. Actions from each item go to the caller
 * through onAction.
 */
package dev.obnofen.feature.captures

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldLoadingIndicator
import dev.obnofen.core.model.ArtifactId

@Composable
fun CapturesGrid(
    items: List<ArtifactItemUi>,
    loading: Boolean,
    enabled: Boolean,
    selectedArtifactId: ArtifactId?,
    focusCoordinator: HandheldFocusCoordinator,
    onAction: (dev.obnofen.feature.captures.CapturesUiAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("obnofen-captures-grid"),
    ) {
        // Only the empty and grid states use this modifier; the loading indicator is centred in
        // the full box. Because widthIn comes before fillMaxWidth, the fill stops at the cap: on a
        // wide screen the content is 624 dp wide and centred at the top, while on a narrower one
        // it fills the width.
        val albumSafeContent = Modifier
            .align(Alignment.TopCenter)
            .widthIn(max = ALBUM_SAFE_CANVAS_WIDTH)
            .fillMaxWidth()
            .fillMaxHeight()
        // Loading is checked first, so the spinner replaces the grid even when items is not empty.
        when {
            loading -> {
                HandheldLoadingIndicator(modifier = Modifier.align(Alignment.Center))
            }

            items.isEmpty() -> {
                CapturesEmptyGrid(modifier = albumSafeContent)
            }

            else -> {
                CapturesArtifactGrid(
                    items = items,
                    enabled = enabled,
                    selectedArtifactId = selectedArtifactId,
                    focusCoordinator = focusCoordinator,
                    onAction = onAction,
                    modifier = albumSafeContent,
                )
            }
        }
    }
}

@Composable
private fun CapturesArtifactGrid(
    items: List<ArtifactItemUi>,
    enabled: Boolean,
    selectedArtifactId: ArtifactId?,
    focusCoordinator: HandheldFocusCoordinator,
    onAction: (dev.obnofen.feature.captures.CapturesUiAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered here rather than inside the grid so the grid and the scroll indicator read the
    // same scroll position.
    val gridState = rememberLazyGridState()
    Box(
        modifier = modifier.testTag("obnofen-captures-safe-canvas"),
    ) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(6),
            modifier = Modifier
                .fillMaxSize()
                .testTag("obnofen-captures-artifact-grid"),
            state = gridState,
            contentPadding = PaddingValues(CapturesLayoutMetrics.GridInset),
            verticalArrangement = Arrangement.spacedBy(CapturesLayoutMetrics.GridGap),
            horizontalArrangement = Arrangement.spacedBy(CapturesLayoutMetrics.GridGap),
        ) {
            // Keying by artifact id ties each cell's state to its artifact rather than its
            // position. Lazy grids reject duplicate keys, so ids in items must be unique.
            items(
                items = items,
                key = { it.id.value },
            ) { item ->
                CapturesArtifactItem(
                    item = item,
                    enabled = enabled,
                    focusCoordinator = focusCoordinator,
                    selectedArtifactId = selectedArtifactId,
                    onAction = onAction,
                )
            }
        }
        // Placed after the grid in the Box so it is drawn on top of it, at the right edge and
        // centred vertically.
        CapturesGridScrollIndicator(
            state = gridState,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }
}

@Composable
private fun CapturesEmptyGrid(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .testTag("obnofen-captures-empty"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.captures_empty_title),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.captures_empty_description),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth(0.62f)
                .padding(top = 6.dp),
        )
    }
}

@Composable
private fun CapturesGridScrollIndicator(
    state: LazyGridState,
    modifier: Modifier = Modifier,
) {
    // derivedStateOf recomposes this only when the resulting pair changes, not on every layout
    // pass while scrolling.
    val metrics by remember(state) {
        derivedStateOf {
            val layout = state.layoutInfo
            val visibleItems = layout.visibleItemsInfo
            // Gives null, so no indicator is drawn, when nothing is laid out yet or when every
            // item is already visible.
            if (visibleItems.isEmpty() || layout.totalItemsCount <= visibleItems.size) {
                null
            } else {
                val firstVisibleIndex = visibleItems.minOf { it.index }
                val lastVisibleIndex = visibleItems.maxOf { it.index }
                // Positions are counted in items, not rows. For example, with 60 items and indices
                // 12..35 visible, the span is 24 and maxFirstVisibleIndex is 36. The thumb
                // fraction is 24/60 = 0.4 and the top fraction is 12/36 ≈ 0.33.
                val visibleSpan = lastVisibleIndex - firstVisibleIndex + 1
                // Keeps the divisor used for topFraction at 1 or more.
                val maxFirstVisibleIndex = (layout.totalItemsCount - visibleSpan).coerceAtLeast(1)
                // The 0.08 floor keeps the thumb visible on long lists: 24 of 1000 items would
                // give 0.024 and is raised to 0.08.
                val thumbFraction = (visibleSpan / layout.totalItemsCount.toFloat()).coerceIn(0.08f, 1f)
                val topFraction = (firstVisibleIndex / maxFirstVisibleIndex.toFloat()).coerceIn(0f, 1f)
                thumbFraction to topFraction
            }
        }
    }
    // Leaves the composable without drawing anything when there is no overflow.
    val currentMetrics = metrics ?: return
    val trackColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.24f)
    val thumbColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f)
    Canvas(
        modifier = modifier
            .fillMaxHeight()
            .width(3.dp)
            .padding(vertical = CapturesLayoutMetrics.GridInset)
            .testTag("obnofen-captures-scrollbar"),
    ) {
        // The thumb also has a 20 dp minimum. Its top is scaled over the track height left after
        // the thumb, so a top fraction of 1 puts the thumb's bottom at the track's bottom.
        val thumbHeight = (size.height * currentMetrics.first).coerceAtLeast(20.dp.toPx())
        val thumbTop = (size.height - thumbHeight) * currentMetrics.second
        // The track is a 1 dp line centred in the 3 dp wide canvas, and the 2 dp thumb is drawn
        // over it on the same centre.
        drawRoundRect(
            color = trackColor,
            topLeft = Offset(x = size.width / 2f - 0.5.dp.toPx(), y = 0f),
            size = Size(width = 1.dp.toPx(), height = size.height),
            cornerRadius = CornerRadius(0.5.dp.toPx()),
        )
        drawRoundRect(
            color = thumbColor,
            topLeft = Offset(x = size.width / 2f - 1.dp.toPx(), y = thumbTop),
            size = Size(width = 2.dp.toPx(), height = thumbHeight),
            cornerRadius = CornerRadius(1.dp.toPx()),
        )
    }
}

/**
 * Maximum width of the centred column used by the empty and grid states.
 */
private val ALBUM_SAFE_CANVAS_WIDTH = 624.dp
