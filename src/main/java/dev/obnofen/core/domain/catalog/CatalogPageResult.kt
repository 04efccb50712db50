/*
 * Holds one page of catalog entries along with the page number and totals.
 */
package dev.obnofen.core.domain.catalog

data class CatalogPageResult(
    val page: Int,
    private val size: Int,
    val total: Int,
    private val totalPages: Int,
    val entries: List<CatalogGameEntry>,
)
