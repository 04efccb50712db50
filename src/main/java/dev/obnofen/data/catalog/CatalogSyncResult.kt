/*
 * Outcomes of one catalog sync: an installed verified release, the cached entries served after a
 * fetch failure, or a rejection with its reason.
 */
package dev.obnofen.data.catalog

sealed interface CatalogSyncResult {
    data class Success(
        private val payload: ReleasePayload,
        private val activeEntriesCount: Int
    ) : CatalogSyncResult

    data class OfflineFallback(
        val cachedEntries: List<Map<*, *>>,
        private val activeTombstonesCount: Int,
        val reason: String
    ) : CatalogSyncResult

    data class Rejected(
        val reason: String
    ) : CatalogSyncResult
}
