/*
 * Shared dp sizes for the captures screen: header height, grid gap and grid inset.
 */
package dev.obnofen.feature.captures

import androidx.compose.ui.unit.dp

object CapturesLayoutMetrics {
    val HeaderHeight = 52.dp
    val GridGap = 8.dp
    val GridInset = 4.dp
}
