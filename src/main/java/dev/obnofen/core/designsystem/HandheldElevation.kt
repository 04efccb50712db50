package dev.obnofen.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Every level is 0.dp, so surfaces using these values cast no elevation shadow.
 */
object HandheldElevation {
    val Resting: Dp = 0.dp
    private val Focused: Dp = 0.dp
    private val Overlay: Dp = 0.dp
    val Dialog: Dp = 0.dp
}
