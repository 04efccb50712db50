/*
 * Works out how many library grid columns fit the screen and how wide the canvas for that many
 * columns is.
 */
package dev.obnofen.feature.library.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldShellMetrics
import kotlin.math.floor

internal fun libraryColumnCount(screenWidth: Dp, screenHeight: Dp): Int {
    // A width-to-height ratio of 2 or more allows 7 columns, otherwise 6; the zero check prevents
    // dividing by a zero height.
    val minimumColumns = if (screenHeight > 0.dp && screenWidth / screenHeight >= 2f) 7 else 6
    val contentWidth =
        screenWidth -
            HandheldShellMetrics.horizontalInset * 2 -
            LibraryLayoutMetrics.gridHorizontalInset * 2
    // n 72dp tiles with n−1 gaps fit when n ≤ (width + gap) / (72dp + gap).
    val maxColumns = floor((contentWidth + LibraryLayoutMetrics.gridGap) /
        (72.dp + LibraryLayoutMetrics.gridGap))
    // The result is never below 1 and never above the aspect-based cap.
    return minOf(minimumColumns, maxColumns.toInt().coerceAtLeast(1))
}

internal fun libraryCanvasWidth(columnCount: Int): Dp {
    val tilesWidth = 95.dp * columnCount
    val horizontalPadding = LibraryLayoutMetrics.gridHorizontalInset * 2
    val gaps = LibraryLayoutMetrics.gridGap * (columnCount - 1)
    // For example, 4 columns give 380dp of tiles plus both insets plus 3 gaps.
    return tilesWidth + horizontalPadding + gaps
}
