/*
 * Pairs a catalog failure code with an optional provider failure; init requires that failure
 * exactly when the code is PROVIDER.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ProviderFailure

data class GameArchiveCatalogFailure(
    val code: GameArchiveCatalogFailureCode,
    val providerFailure: ProviderFailure? = null,
) {
    init {
        require((code == GameArchiveCatalogFailureCode.PROVIDER) == (providerFailure != null))
    }
}
