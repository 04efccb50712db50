/*
 * Fixed dp spacing shared by the library screen's header, grid and scrollbar.
 */
package dev.obnofen.feature.library.components

import androidx.compose.ui.unit.dp

object LibraryLayoutMetrics {
    val HeaderHeight = 52.dp
    val gridGap = 10.dp
    val gridHorizontalInset = 4.dp
    val gridVerticalInset = 8.dp
    val scrollbarEndInset = 2.dp
}
