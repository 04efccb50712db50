/*
 * Forwards a request for categories to the catalog repository, with no arguments.
 */
package dev.obnofen.core.domain.catalog

class GetCatalogCategoriesUseCase(
    private val repository: CatalogRepository,
) {
    suspend operator fun invoke() = repository.getCategories()
}
