/*
 * One spinner option: key, label, optional supporting text, and selection and enabled flags.
 */
package dev.obnofen.core.designsystem

data class HandheldSpinnerItem(
    val key: String,
    val label: String,
    val supportingText: String? = null,
    val selected: Boolean = false,
    val enabled: Boolean = true,
)
