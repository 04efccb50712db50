package dev.obnofen.feature.library.components

import androidx.compose.ui.unit.dp

/**
 * Fixed dp sizes; Compose scales them by screen density.
 */
object LibraryLayoutMetrics {
    val HeaderHeight = 52.dp
    val GridGap = 10.dp
    val GridHorizontalInset = 4.dp
    val GridVerticalInset = 8.dp
    val ScrollbarEndInset = 2.dp
}
