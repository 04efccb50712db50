/*
 * Lists every user intent the captures screen can send as a closed set of cases: singleton objects
 * for events that carry no data, and data classes carrying the chosen filter, item, export token
 * or artifact id. Because the interface is sealed, a `when` over it must cover each case.
 */
package dev.obnofen.feature.captures

import dev.obnofen.core.model.ArtifactId

sealed interface CapturesUiAction {
    data object Back : CapturesUiAction
    data object Refresh : CapturesUiAction
    data object FilterRequested : CapturesUiAction
    data object FilterClosed : CapturesUiAction
    data object PreviewClosed : CapturesUiAction
    data object DetailsClosed : CapturesUiAction
    data object DeleteCancelled : CapturesUiAction
    data object DeleteConfirmed : CapturesUiAction
    data object GenerateDiagnosticReport : CapturesUiAction

    data class FilterSelected(val filter: CapturesFilter) : CapturesUiAction
    data class PreviewRequested(val item: ArtifactItemUi) : CapturesUiAction
    data class DetailsRequested(val item: ArtifactItemUi) : CapturesUiAction
    data class DeleteRequested(val item: ArtifactItemUi) : CapturesUiAction
    data class ExportRequested(val item: ArtifactItemUi) : CapturesUiAction
    /**
     * Carries the chosen destination only as an opaque string token.
     */
    data class ExportDestinationSelected(val token: String) : CapturesUiAction
    data object ExportDestinationCancelled : CapturesUiAction
    /**
     * Names the artifact by its id alone, not by its display item.
     */
    data class ArtifactFocused(val id: ArtifactId) : CapturesUiAction
}
