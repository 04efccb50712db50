/*
 * Returns what the repository's observeCatalogEntries gives, as a plain call rather than a
 * suspending one.
 */
package dev.obnofen.core.domain.catalog

class ObserveCatalogEntriesUseCase(
    private val repository: CatalogRepository,
) {
    operator fun invoke() = repository.observeCatalogEntries()
}
