package dev.obnofen.data.catalog

/**
 * fetchCatalogPage treats category, search and sort as optional filters that may be null. A null
 * result means that no server answered.
 */
interface CatalogNetworkClient {
    suspend fun fetchLatest(sinceSeq: Long): ReleaseEnvelope?
    suspend fun fetchCatalogPage(page: Int, size: Int, category: String?, search: String?, sort: String?): CatalogPageResponse?
    suspend fun fetchGameDetail(gameId: String): Map<String, Any?>?
    suspend fun fetchCategories(): List<String>?
    suspend fun fetchGameProfiles(gameId: String): List<Map<String, Any?>>?
}
