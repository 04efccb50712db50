/*
 * Two focus treatments: one for artwork, one for round icons.
 */
package dev.obnofen.core.designsystem

enum class HandheldFocusTreatment {
    ARTWORK,
    ROUND_ICON,
}
