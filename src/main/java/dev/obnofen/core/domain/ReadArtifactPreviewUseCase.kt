package dev.obnofen.core.domain

import dev.obnofen.core.model.ArtifactId

class ReadArtifactPreviewUseCase(
    private val repository: ArtifactRepository,
) {
    /**
     * Passes the id to the repository unchanged; a failed read gives null.
     */
    suspend operator fun invoke(id: ArtifactId): String? = repository.readTextPreview(id).getOrNull()
}
