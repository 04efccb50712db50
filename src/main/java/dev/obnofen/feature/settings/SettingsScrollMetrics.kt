/*
 * Carries a settings scroll indicator's thumb size fraction and scroll progress.
 */
package dev.obnofen.feature.settings

internal data class SettingsScrollMetrics(
    val thumbFraction: Float,
    val progress: Float
)
