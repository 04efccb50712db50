package dev.obnofen.core.domain.catalog

interface CatalogRunProfileRepository {
    /**
     * A successful result may hold an empty list of profiles.
     */
    suspend fun getRunProfiles(gameId: String): SaveResult<List<CatalogRunProfile>>
}
