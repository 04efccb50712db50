/*
 * Fixed Compose dp and sp sizes for handheld list rows, selection marks and action shoulders.
 * Every height here comes from minimumTouchTarget, so changing that one value moves all of them.
 */
package dev.obnofen.core.designsystem

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object HandheldControlMetrics {
    val minimumTouchTarget = 48.dp
    val listRowMinHeight = minimumTouchTarget
    val listRail = 2.dp
    private val focusedListRail = 4.dp
    val selectionMark = 14.dp
    val selectionStroke = 1.8.dp
    val actionGlyph = 18.dp
    val compactActionGlyph = 16.dp
    val actionShoulderWidth = 27.dp
    val compactActionShoulderWidth = 24.dp
    val actionGlyphText = 11.sp
    val compactActionGlyphText = 10.sp
    val actionLabelText = 12.sp
    val compactActionLabelText = 11.sp
    val actionHitHeight = minimumTouchTarget
    /**
     * The compact variants shrink the glyph, shoulder width and text, but their hit height stays
     * at the full 48dp touch target.
     */
    val compactActionHitHeight = minimumTouchTarget
    private val formActionMinWidth = 104.dp
    private val formActionHeight = minimumTouchTarget
}
