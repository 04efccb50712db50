package dev.obnofen.core.domain

/**
 * One selectable value of a config field or parameter; value is stored, label is shown.
 */
data class RuntimeConfigOption(
    val value: String,
    val label: String,
)
