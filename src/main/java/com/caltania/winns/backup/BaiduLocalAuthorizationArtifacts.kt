package com.caltania.winns.backup

import dev.obnofen.data.cloudauth.BaiduOAuthSessionJournal

/**
 * Local Baidu authorization artifacts: the access token and the pending OAuth session journal.
 */
internal class BaiduLocalAuthorizationArtifacts(
    private val clearAccessToken: () -> Unit,
    private val currentAccountOpaqueId: () -> String?,
    private val pendingJournal: BaiduOAuthSessionJournal,
) {
    /** Clears the access token but keeps the pending OAuth journal. */
    fun clearAccessTokenPreservingPendingAuthorization(): Boolean = runCatching {
        // An exception from either call gives false.
        clearAccessToken()
        // False when an account is still present after the clear.
        currentAccountOpaqueId() == null
    }.getOrDefault(false)

    /** Clears the access token and the pending journal; false on any failure. */
    fun clearAll(): Boolean = runCatching {
        // The token is cleared first, so a later journal failure returns false with the token
        // already gone.
        clearAccessToken()
        val ledgerCleared = pendingJournal.clearPending()
        // If the journal was not cleared, the account is not queried.
        ledgerCleared && currentAccountOpaqueId() == null
    }.getOrDefault(false)
}
