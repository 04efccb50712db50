package dev.obnofen.data.catalog

/**
 * fetchCatalogPage treats query, coverage and classification as optional filters that may be null.
 */
interface CatalogNetworkClient {
    suspend fun fetchLatest(sinceUtcEpochSeconds: Long): CatalogVersionResponse
    suspend fun fetchCatalogPage(page: Int, size: Int, query: String?, coverage: String?, classification: String?): CatalogPageResponse
    suspend fun fetchGameDetail(gameId: String): CatalogGameDetailResponse
    suspend fun fetchCategories(): CatalogCategoriesResponse
    suspend fun fetchGameProfiles(gameId: String): CatalogGameProfilesResponse
}
