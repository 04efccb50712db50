/*
 * Dimension constants for focus ring widths and padding.
 */
package dev.obnofen.core.designsystem

import androidx.compose.ui.unit.dp

object HandheldFocusTokens {
    val RingWidth = 2.dp
    val ThickRingWidth = 5.dp
    private val RingPadding = 2.dp
}
