package dev.obnofen.core.domain.catalog

/**
 * Callers must pass schemaVersion, revision, status and rules; the rest default empty.
 */
data class GameSaveMetadata(
    val schemaVersion: Int,
    val revision: Long,
    val status: SaveMetadataStatus,
    val rules: List<GameSaveRule>,
    private val identities: List<GameSaveIdentity> = emptyList(),
    val compatibilityGroup: String? = null,
    val issues: Set<GameSaveMetadataIssue> = emptySet(),
    val rawFields: Map<String, String?> = emptyMap(),
)
