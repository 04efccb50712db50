/*
 * Fixed dimensions for the handheld shell layout. The bottom bar height follows the shared minimum
 * touch target rather than a value of its own.
 */
package dev.obnofen.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object HandheldShellMetrics {
    val horizontalInset = 28.dp
    val verticalInset = 12.dp
    val statusHeight: Dp = 40.dp
    val softwareTile: Dp = 126.dp
    val softwareLabelHeight = 34.dp
    val systemIcon: Dp = 48.dp
    val systemEntryWidth: Dp = 76.dp
    val bottomBarHeight: Dp = HandheldControlMetrics.minimumTouchTarget
    val divider = 1.dp
}
