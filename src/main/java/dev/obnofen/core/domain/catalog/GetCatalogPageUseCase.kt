package dev.obnofen.core.domain.catalog

class GetCatalogPageUseCase(
    private val repository: CatalogRepository,
) {
    /**
     * Page, size and filters reach the repository as given, with no validation or defaults.
     */
    suspend operator fun invoke(
        page: Int,
        size: Int,
        category: String?,
        search: String?,
        sort: String?,
    ) =
        repository.getCatalogPage(page, size, category, search, sort)
}
