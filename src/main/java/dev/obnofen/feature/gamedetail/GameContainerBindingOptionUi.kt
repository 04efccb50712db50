/*
 * Carries one container binding choice for display, with selection and enablement flags and
 * optional explanatory texts.
 */
package dev.obnofen.feature.gamedetail

data class GameContainerBindingOptionUi(
    val containerId: Int,
    val label: String,
    val detail: String,
    val selected: Boolean,
    val enabled: Boolean,
    val createsShortcut: Boolean,
    val unavailableReason: String?,
    val saveNotice: String?,
)
