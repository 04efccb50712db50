/*
 * Hands a catalog refresh to the repository and returns its Result<Int> unchanged.
 */
package dev.obnofen.core.domain.catalog

class RefreshCatalogUseCase(
    private val repository: CatalogRepository,
) {
    suspend operator fun invoke(): Result<Int> = repository.refreshCatalog()
}
