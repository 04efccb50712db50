package dev.obnofen.core.domain.catalog

import kotlinx.coroutines.flow.Flow

interface CatalogRepository {
    fun observeCatalogEntries(): Flow<List<CatalogGameEntry>>
    /**
     * Reports through Result; a success holds the number of entries now cached.
     */
    suspend fun refreshCatalog(): Result<Int>
    suspend fun getCatalogPage(
        page: Int,
        pageSize: Int,
        category: String? = null,
        query: String? = null,
        sort: String? = null,
    ): CatalogPageResult
    suspend fun getCategories(): List<String>
    /**
     * May return null, so callers must handle an absent entry.
     */
    suspend fun getCatalogEntry(gameId: String): CatalogGameEntry?
    suspend fun saveCatalogEntry(entry: CatalogGameEntry)
}
