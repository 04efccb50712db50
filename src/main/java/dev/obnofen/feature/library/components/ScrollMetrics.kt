/*
 * Pairs two Float values, thumbFraction and progress, as one immutable value.
 */
package dev.obnofen.feature.library.components

internal data class ScrollMetrics(
    val thumbFraction: Float,
    val progress: Float,
)
