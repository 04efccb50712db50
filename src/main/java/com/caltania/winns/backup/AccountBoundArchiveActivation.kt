/*
 * Outcome of activating an account-bound archive scope: either an active scope key with a changed
 * flag, or unavailable.
 */
package com.caltania.winns.backup

internal sealed interface AccountBoundArchiveActivation {
    data class Active(
        val key: AccountBoundArchiveScopeKey,
        val changed: Boolean,
    ) : AccountBoundArchiveActivation

    data object Unavailable : AccountBoundArchiveActivation
}
