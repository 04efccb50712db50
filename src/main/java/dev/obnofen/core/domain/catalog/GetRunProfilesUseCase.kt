package dev.obnofen.core.domain.catalog

class GetRunProfilesUseCase(
    private val repository: CatalogRunProfileRepository,
) {
    /**
     * The canonicalGameId is forwarded as is. No check happens at this layer.
     */
    suspend operator fun invoke(canonicalGameId: String) =
        repository.getRunProfiles(canonicalGameId)
}
