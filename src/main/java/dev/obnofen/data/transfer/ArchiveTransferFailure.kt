/*
 * A transfer failure with a code and a retry flag; init throws unless a provider failure is
 * present exactly when the code is PROVIDER.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ProviderFailure

data class ArchiveTransferFailure(
    val code: ArchiveTransferFailureCode,
    val retryable: Boolean,
    val providerFailure: ProviderFailure? = null
) {
    init {
        require((code == ArchiveTransferFailureCode.PROVIDER) == (providerFailure != null))
    }
}
