package dev.obnofen.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object HandheldShellMetrics {
    val HorizontalInset = 28.dp
    val VerticalInset = 12.dp
    val StatusHeight: Dp = 40.dp
    val SoftwareTile: Dp = 126.dp
    val SoftwareLabelHeight = 34.dp
    val SystemIcon: Dp = 48.dp
    val SystemEntryWidth: Dp = 76.dp
    /**
     * The bottom bar is exactly one minimum touch target tall and follows that value.
     */
    val BottomBarHeight: Dp = HandheldControlMetrics.MinimumTouchTarget
    val Divider = 1.dp
}
