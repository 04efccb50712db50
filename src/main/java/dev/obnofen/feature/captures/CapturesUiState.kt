/*
 * Holds one immutable snapshot of the captures screen, which the view model replaces through copy
 * on each change. The defaults describe the first load: an empty list that is still loading, with
 * no overlay open.
 */
package dev.obnofen.feature.captures

import dev.obnofen.core.model.ArtifactId

data class CapturesUiState(
    val items: List<ArtifactItemUi> = emptyList(),
    val loading: Boolean = true,
    val filter: CapturesFilter = CapturesFilter.ALL,
    val selectedArtifactId: ArtifactId? = null,
    val filterMenuVisible: Boolean = false,
    val details: ArtifactItemUi? = null,
    private val operationId: ArtifactId? = null,
    val pendingDelete: ArtifactItemUi? = null,
    val error: String? = null,
    val operationInProgress: Boolean = false,
    val pendingExportId: ArtifactId? = null,
    val preview: ArtifactPreviewUi? = null,
)
