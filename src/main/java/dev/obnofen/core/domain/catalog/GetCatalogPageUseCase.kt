/*
 * Passes the paging values and the optional category, query and sort filters to the repository
 * unchanged, with no checks.
 */
package dev.obnofen.core.domain.catalog

class GetCatalogPageUseCase(
    private val repository: CatalogRepository,
) {
    suspend operator fun invoke(
        page: Int,
        pageSize: Int,
        category: String?,
        query: String?,
        sort: String?,
    ) =
        repository.getCatalogPage(page, pageSize, category, query, sort)
}
