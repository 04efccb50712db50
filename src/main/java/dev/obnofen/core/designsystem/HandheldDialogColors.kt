/*
 * Each dialog color is a composable getter that reads LocalHandheldDialogPalette at the moment it
 * is called. A color therefore follows whatever palette the nearest provider supplies, and it can
 * only be read during composition.
 */
package dev.obnofen.core.designsystem

import androidx.compose.runtime.Composable

/** Accessors for the dialog palette carried by [LocalHandheldDialogPalette]. */
object HandheldDialogColors {
    val panel @Composable get() = LocalHandheldDialogPalette.current.panel
    val footer @Composable get() = LocalHandheldDialogPalette.current.footer
    val row @Composable get() = LocalHandheldDialogPalette.current.row
    val focusedRow @Composable get() = LocalHandheldDialogPalette.current.focusedRow
    val primaryText @Composable get() = LocalHandheldDialogPalette.current.primaryText
    val secondaryText @Composable get() = LocalHandheldDialogPalette.current.secondaryText
    val divider @Composable get() = LocalHandheldDialogPalette.current.divider
    val selection @Composable get() = LocalHandheldDialogPalette.current.selection
    val error @Composable get() = LocalHandheldDialogPalette.current.error
}
