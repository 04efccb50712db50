/*
 * Carries one artifact's display fields for the captures screen, with its size already turned into
 * text.
 */
package dev.obnofen.feature.captures

import dev.obnofen.core.model.ArtifactId
import dev.obnofen.core.model.ArtifactKind

data class ArtifactItemUi(
    val id: ArtifactId,
    val name: String,
    val kind: ArtifactKind,
    val sizeLabel: String,
    val mimeType: String,
    val previewUri: String,
)
