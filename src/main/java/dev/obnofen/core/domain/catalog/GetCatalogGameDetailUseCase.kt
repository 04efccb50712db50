package dev.obnofen.core.domain.catalog

class GetCatalogGameDetailUseCase(
    private val repository: CatalogRepository,
) {
    /**
     * The gameId is passed through, and the repository decides how to treat it.
     */
    suspend operator fun invoke(gameId: String) =
        repository.getCatalogEntry(gameId)
}
