/*
 * One save-profile choice in a binding list, with selected marking the current choice.
 */
package dev.obnofen.feature.gamedetail

data class SaveProfileBindingOptionUi(
    val canonicalGameId: String,
    val title: String,
    val publisher: String,
    val compatibilityGroup: String,
    val selected: Boolean,
)
