/*
 * Builds the captures list to show from the state's filter: ALL returns every item unchanged, and
 * the other two keep only items of the matching artifact kind.
 */
package dev.obnofen.feature.captures

import dev.obnofen.core.model.ArtifactKind

internal fun CapturesUiState.visibleItems(): List<ArtifactItemUi> {
    return when (filter) {
        CapturesFilter.ALL -> items
        CapturesFilter.SCREENSHOTS -> items.filter { it.kind == ArtifactKind.CAPTURE }
        CapturesFilter.DIAGNOSTIC_REPORTS -> items.filter { it.kind == ArtifactKind.DIAGNOSTIC_REPORT }
    }
}
