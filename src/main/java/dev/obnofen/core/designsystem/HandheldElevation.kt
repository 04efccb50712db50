/*
 * Every elevation level here is 0.dp, so surfaces using these values cast no shadow.
 */
package dev.obnofen.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object HandheldElevation {
    val resting: Dp = 0.dp
    private val focused: Dp = 0.dp
    private val overlay: Dp = 0.dp
    val dialog: Dp = 0.dp
}
