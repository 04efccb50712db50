/*
 * Use case that passes through the repository's stream of all local artifacts unchanged, and is
 * invoked like a function.
 */
package dev.obnofen.core.domain

import dev.obnofen.core.model.LocalArtifact
import kotlinx.coroutines.flow.Flow

class ObserveArtifactsUseCase(
    private val repository: ArtifactRepository,
) {
    operator fun invoke(): Flow<List<LocalArtifact>> = repository.observeAll()
}
