package dev.obnofen.core.domain

import kotlinx.coroutines.flow.Flow

/**
 * Failures come back as Result, except saveDiagnosticReport, which returns the artifact directly.
 */
interface ArtifactRepository {
    fun observeAll(): Flow<List<LocalArtifact>>
    suspend fun refresh()
    suspend fun readTextPreview(id: String): Result<String>
    suspend fun export(id: String, destinationTreeUri: String): Result<LocalArtifact>
    suspend fun delete(id: String): Result<Unit>
    suspend fun saveDiagnosticReport(content: String): LocalArtifact
}
