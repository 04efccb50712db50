/*
 * Contract for local artifacts: observed as a Flow, refreshed on demand, previewed, exported,
 * deleted, or created from diagnostic reports.
 */
package dev.obnofen.core.domain

import dev.obnofen.core.model.ArtifactId
import dev.obnofen.core.model.LocalArtifact
import kotlinx.coroutines.flow.Flow

interface ArtifactRepository {
    fun observeAll(): Flow<List<LocalArtifact>>
    suspend fun refresh()
    /**
     * Failures come back as a failed Result, not thrown.
     */
    suspend fun readTextPreview(id: ArtifactId): Result<String>
    suspend fun export(id: ArtifactId, destinationUri: String): Result<LocalArtifact>
    suspend fun delete(id: ArtifactId): Result<Unit>
    suspend fun saveDiagnosticReport(content: String): LocalArtifact
}
