/*
 * Lists one-off effects: request an export destination with a suggested name and MIME type, or
 * navigate back.
 */
package dev.obnofen.feature.captures

sealed interface CapturesUiEffect {
    data class ChooseExportDestination(
        val suggestedName: String,
        val mimeType: String,
    ) : CapturesUiEffect

    data object NavigateBack : CapturesUiEffect
}
