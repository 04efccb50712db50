package dev.obnofen.core.domain.catalog

/**
 * Declares the single operation that turns a save-location request into a resolution.
 */
interface SaveLocationResolverPort {
    fun resolve(request: SaveLocationRequest): SaveLocationResolution
}
