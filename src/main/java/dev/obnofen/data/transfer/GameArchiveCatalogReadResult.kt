/*
 * Outcome of reading a provider's archive catalog: either the validated game cards for a scope,
 * with the count of quarantined entries and the listing consistency, or a single failure.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderListingConsistency

sealed interface GameArchiveCatalogReadResult {
    data class Completed(
        val scope: ProviderArchiveScope,
        val games: List<ValidatedRemoteGameArchiveCard>,
        val quarantinedEntries: Int,
        val listingConsistency: ProviderListingConsistency,
    ) : GameArchiveCatalogReadResult

    data class Failed(val failure: GameArchiveCatalogFailure) : GameArchiveCatalogReadResult
}
