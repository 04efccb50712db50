package dev.obnofen.core.domain.catalog

interface CatalogRunProfileRepository {
    /**
     * The list may be empty.
     */
    suspend fun getRunProfiles(canonicalGameId: String): List<CatalogRunProfile>
}
