package dev.obnofen.core.designsystem

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * ListRowMinHeight and both action hit heights alias MinimumTouchTarget, so compact actions shrink
 * glyph and text but keep the 48dp hit height.
 */
object HandheldControlMetrics {
    val MinimumTouchTarget = 48.dp
    val ListRowMinHeight = MinimumTouchTarget
    val ListRail = 2.dp
    private val FocusedListRail = 4.dp
    val SelectionMark = 14.dp
    val SelectionStroke = 1.8.dp
    val ActionGlyph = 18.dp
    val CompactActionGlyph = 16.dp
    val ActionShoulderWidth = 27.dp
    val CompactActionShoulderWidth = 24.dp
    val ActionGlyphText = 11.sp
    val CompactActionGlyphText = 10.sp
    val ActionLabelText = 12.sp
    val CompactActionLabelText = 11.sp
    val ActionHitHeight = MinimumTouchTarget
    val CompactActionHitHeight = MinimumTouchTarget
    private val FormActionMinWidth = 104.dp
    private val FormActionHeight = MinimumTouchTarget
}
