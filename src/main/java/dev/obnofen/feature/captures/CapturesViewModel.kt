package dev.obnofen.feature.captures

import dev.obnofen.core.model.ArtifactKind

private fun CapturesFilter.accepts(
    item: ArtifactItemUi,
): Boolean = when (this) {
    CapturesFilter.ALL -> true
    CapturesFilter.SCREENSHOTS -> item.kind == ArtifactKind.CAPTURE
    CapturesFilter.DIAGNOSTIC_REPORTS -> item.kind == ArtifactKind.DIAGNOSTIC_REPORT
}
