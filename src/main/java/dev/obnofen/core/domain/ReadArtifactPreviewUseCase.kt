package dev.obnofen.core.domain

class ReadArtifactPreviewUseCase(
    private val repository: ArtifactRepository,
) {
    /**
     * Passes the path to the repository unchanged and returns its result.
     */
    suspend operator fun invoke(path: String) = repository.readTextPreview(path)
}
