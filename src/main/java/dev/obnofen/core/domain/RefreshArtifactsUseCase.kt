/*
 * Asks the artifact repository to refresh and suspends until that call returns.
 */
package dev.obnofen.core.domain

class RefreshArtifactsUseCase(
    private val repository: ArtifactRepository,
) {
    suspend operator fun invoke() {
        repository.refresh()
    }
}
