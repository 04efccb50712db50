/*
 * Spacing steps in dp from 4 to 48. Only tiny, small, medium and large are visible outside the
 * object.
 */
package dev.obnofen.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Handheld spacing scale.
 */
object HandheldSpacing {
    val tiny: Dp = 4.dp
    val small: Dp = 8.dp
    private val regular: Dp = 12.dp
    val medium: Dp = 16.dp
    val large: Dp = 24.dp
    private val extraLarge: Dp = 32.dp
    private val huge: Dp = 48.dp
}
