/*
 * Builds the library screen's header: a fixed-height row with a title block on the left and a
 * toolbar filling the remaining width, followed by a 1dp divider. LibraryTopBar keeps no state of
 * its own; it hands the UI state, the current toolbar overlay and the callbacks straight to
 * LibraryToolbar. The title block merges its drawn grid icon and text into one accessibility node
 * whose description adds the visible and total game counts. Each piece carries a test tag so UI
 * tests can find it.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.obnofen.feature.library.LibraryUiAction
import dev.obnofen.feature.library.LibraryUiState
import dev.obnofen.feature.library.R

@Composable
internal fun LibraryTopBar(
    state: LibraryUiState,
    toolbarOverlay: LibraryToolbarOverlay?,
    onToolbarOverlayChanged: (LibraryToolbarOverlay?) -> Unit,
    noMatchesFocus: FocusRequester,
    onAction: (LibraryUiAction) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(LibraryLayoutMetrics.HeaderHeight)
            .testTag("obnofen-library-header"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The visible count is the current games list size, while the total comes from the state.
        // The title's width is clamped to 154–190dp, so the toolbar gets the rest.
        LibraryTitle(
            visibleCount = state.games.size,
            totalCount = state.totalCount,
            modifier = Modifier.widthIn(min = 154.dp, max = 190.dp),
        )
        LibraryToolbar(
            state = state,
            overlay = toolbarOverlay,
            onOverlayChanged = onToolbarOverlayChanged,
            noMatchesFocus = noMatchesFocus,
            onAction = onAction,
            modifier = Modifier.weight(1f),
        )
    }
    // The row and this rule are emitted as two sibling nodes, so the caller's layout decides how
    // they are arranged; a Column stacks the rule under the header.
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.58f))
            .testTag("obnofen-library-header-rule"),
    )
}

@Composable
private fun LibraryTitle(
    visibleCount: Int,
    totalCount: Int,
    modifier: Modifier = Modifier,
) {
    val title = stringResource(R.string.library_title)
    // The format arguments are passed in the order title, visible count, total count, for example
    // the title with 12 and 40 when a filter shows 12 of 40 games.
    val accessibilityLabel = stringResource(
        R.string.library_count_accessibility,
        title,
        visibleCount,
        totalCount,
    )

    // Merging the descendants lets screen readers announce the counts, which the visible text
    // never shows.
    Row(
        modifier
            .testTag("obnofen-library-title-row")
            .semantics(mergeDescendants = true) {
                contentDescription = accessibilityLabel
            },
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LibraryGridMark()
        Text(
            title,
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp),
        )
    }
}

@Composable
private fun LibraryGridMark() {
    val color = MaterialTheme.colorScheme.onBackground
    Canvas(
        Modifier
            .size(18.dp)
            .testTag("obnofen-library-grid-mark"),
    ) {
        // Draws a 3x3 grid of square cells centered in the canvas.
        val cell = 4.dp.toPx()
        val gap = 2.dp.toPx()
        // Three 4dp cells and two 2dp gaps span 16dp, so in the 18dp canvas the origin is (18 −
        // 16) / 2 = 1dp on each axis.
        val origin = (size.minDimension - ((cell * 3f) + (gap * 2f))) / 2f
        // Each cell's top-left corner is origin + index × (cell + gap). For example, column 2
        // starts at 1 + 2 × 6 = 13dp and ends at 17dp, leaving 1dp of margin.
        repeat(3) { row ->
            repeat(3) { column ->
                drawRect(
                    color = color,
                    topLeft = Offset(
                        origin + column * (cell + gap),
                        origin + row * (cell + gap),
                    ),
                    size = Size(cell, cell),
                )
            }
        }
    }
}
