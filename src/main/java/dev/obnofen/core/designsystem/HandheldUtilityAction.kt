/*
 * Holds an action's numeric id, display label and enabled state.
 */
package dev.obnofen.core.designsystem

data class HandheldUtilityAction(
    val id: Int,
    val label: String,
    val enabled: Boolean,
)
