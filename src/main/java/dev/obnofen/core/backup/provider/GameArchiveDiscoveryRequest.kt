/*
 * Asks a provider for one discovery page. Construction throws unless maximumProviderEntries is
 * between 1 and 200.
 */
package dev.obnofen.core.backup.provider

data class GameArchiveDiscoveryRequest internal constructor(
    private val context: ProviderRequestContext,
    val scope: ProviderArchiveScope,
    val maximumProviderEntries: Int,
    val continuationToken: OpaqueProviderToken?,
) {
    init {
        require(maximumProviderEntries in 1..200)
    }

    companion object
}
