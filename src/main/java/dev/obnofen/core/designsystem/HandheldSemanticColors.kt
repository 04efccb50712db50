/*
 * Holds theme status and focus colors; only the focus ring color and width are readable outside
 * the class.
 */
package dev.obnofen.core.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

@Immutable
data class HandheldSemanticColors(
    private val statusHealthy: Color,
    private val statusWarning: Color,
    private val statusInfo: Color,
    val focusRing: Color,
    val focusRingWidth: Dp,
    private val focusScrim: Color
)
