/*
 * Groups the colors a handheld dialog uses for its surfaces, rows, text and states into one value
 * with structural equality.
 */
package dev.obnofen.core.designsystem

import androidx.compose.ui.graphics.Color

data class HandheldDialogPalette(
    val panel: Color,
    val footer: Color,
    val row: Color,
    val focusedRow: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val divider: Color,
    val selection: Color,
    val error: Color,
)
