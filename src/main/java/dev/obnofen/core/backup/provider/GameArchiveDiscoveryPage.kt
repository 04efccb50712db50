/*
 * One page of game archive discovery results, checked on construction: the counts must be
 * consistent, and games must be unique and sorted by their stable id string.
 */
package dev.obnofen.core.backup.provider

data class GameArchiveDiscoveryPage internal constructor(
    val scope: ProviderArchiveScope,
    val games: List<RemoteGameArchiveIndex>,
    private val scannedProviderEntries: Int,
    val unrecognizedProviderEntries: Int,
    val continuationToken: OpaqueProviderToken?,
    val consistency: ProviderListingConsistency,
) {
    init {
        // Unrecognized entries are a subset of scanned ones, and the next check allows at most one
        // game per scanned entry.
        require(scannedProviderEntries >= 0 && unrecognizedProviderEntries in 0..scannedProviderEntries)
        require(games.size <= scannedProviderEntries)
        require(games.map { it.gameId.value } == games.map { it.gameId.value }.sorted()) {
            "Discovered games must be in canonical stable-id order"
        }
        require(games.map { it.gameId }.distinct().size == games.size) {
            "Discovery page contains duplicate stable game identities"
        }
    }
}
