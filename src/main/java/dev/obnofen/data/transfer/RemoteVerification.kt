/*
 * Outcome of checking a remote archive object: verified with the remote object, an integrity error
 * without detail, or a provider failure.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.RemoteArchiveObject

internal sealed interface RemoteVerification {
    data class Verified(val remote: RemoteArchiveObject) : RemoteVerification

    data object IntegrityError : RemoteVerification

    data class ProviderError(val failure: ProviderFailure) : RemoteVerification
}
