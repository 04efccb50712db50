/*
 * Deletes an artifact by id by delegating to the repository.
 */
package dev.obnofen.core.domain

import dev.obnofen.core.model.ArtifactId

class DeleteArtifactUseCase(private val repository: ArtifactRepository) {
    suspend operator fun invoke(id: ArtifactId) = repository.delete(id)
}
