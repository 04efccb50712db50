package dev.obnofen.core.domain.catalog

import kotlinx.coroutines.flow.Flow

interface CatalogRepository {
    fun observeCatalogEntries(): Flow<List<CatalogGameEntry>>
    /**
     * Reports through Result, not SaveResult.
     */
    suspend fun refreshCatalog(): Result<Unit>
    suspend fun getCatalogPage(
        page: Int,
        size: Int,
        query: String? = null,
        category: String? = null,
        source: String? = null,
    ): SaveResult<CatalogPageResult>
    suspend fun getCategories(): SaveResult<List<String>>
    /**
     * Success may still hold null, so callers must handle an absent entry.
     */
    suspend fun getCatalogEntry(entryId: String): SaveResult<CatalogGameEntry?>
    suspend fun saveCatalogEntry(entry: CatalogGameEntry): SaveResult<Unit>
}
