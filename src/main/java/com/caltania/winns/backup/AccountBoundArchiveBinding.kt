/*
 * Binding state of account-bound archives: unbound, bound to a scope key, invalidating from an
 * optional previous key, or unavailable.
 */
package com.caltania.winns.backup

import dev.obnofen.core.backup.Sha256Digest

internal sealed interface AccountBoundArchiveBinding {
    data object Unbound : AccountBoundArchiveBinding

    /**
     * canReadBoundArchiveCache rejects a Bound whose owner digest differs from the user's digest.
     * Signed-out rows pass only when this digest is present and matches.
     */
    data class Bound(
        val key: AccountBoundArchiveScopeKey,
        val verifiedWinnsUserSha256: Sha256Digest? = null,
    ) : AccountBoundArchiveBinding

    data class Invalidating(val previousKey: AccountBoundArchiveScopeKey?) : AccountBoundArchiveBinding

    data object Unavailable : AccountBoundArchiveBinding
}
