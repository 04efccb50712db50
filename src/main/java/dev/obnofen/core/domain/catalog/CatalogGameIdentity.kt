/*
 * Identifies a game at one provider by external id and optional edition.
 */
package dev.obnofen.core.domain.catalog

data class CatalogGameIdentity(
    val provider: String,
    val externalId: String,
    val edition: String?,
    private val rawFields: Map<String, Any?>,
)
