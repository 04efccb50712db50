/*
 * Versioned save metadata with status and rules; identities, compatibility group, issues and raw
 * fields default to empty or null when omitted.
 */
package dev.obnofen.core.domain.catalog

data class GameSaveMetadata(
    val schemaVersion: Int,
    val revision: Long,
    val status: SaveMetadataStatus,
    val rules: List<GameSaveRule>,
    private val gameIdentities: List<CatalogGameIdentity> = emptyList(),
    val compatibilityGroup: String? = null,
    val issues: Set<SaveMetadataIssue> = emptySet(),
    val rawFields: Map<String, Any?> = emptyMap(),
)
