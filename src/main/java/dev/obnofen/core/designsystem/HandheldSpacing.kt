package dev.obnofen.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Handheld spacing scale.
 */
object HandheldSpacing {
    /**
     * Scale runs 4, 8, 12, 16, 24, 32, 48 dp; the 12, 32 and 48 steps are private.
     */
    val Tiny: Dp = 4.dp
    val Small: Dp = 8.dp
    private val Regular: Dp = 12.dp
    val Medium: Dp = 16.dp
    val Large: Dp = 24.dp
    private val ExtraLarge: Dp = 32.dp
    private val Huge: Dp = 48.dp
}
