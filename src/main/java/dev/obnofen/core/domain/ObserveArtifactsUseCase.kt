package dev.obnofen.core.domain

import kotlinx.coroutines.flow.Flow

class ObserveArtifactsUseCase(
    private val repository: ArtifactRepository,
) {
    /**
     * Passes the repository flow through unchanged, with no filtering or sorting.
     */
    operator fun invoke(): Flow<List<AppArtifact>> = repository.observeAll()
}
