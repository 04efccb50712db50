/*
 * Holds one page of catalog items along with paging totals.
 */
package dev.obnofen.data.catalog

data class CatalogPageResponse(
    val page: Int,
    val size: Int,
    val total: Int,
    val totalPages: Int,
    val items: List<*>
)
