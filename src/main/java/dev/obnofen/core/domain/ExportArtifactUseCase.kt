/*
 * Exports an artifact by id to a destination token through the repository.
 */
package dev.obnofen.core.domain

import dev.obnofen.core.model.ArtifactId

class ExportArtifactUseCase(private val repository: ArtifactRepository) {
    suspend operator fun invoke(id: ArtifactId, destinationToken: String) = repository.export(id, destinationToken)
}
