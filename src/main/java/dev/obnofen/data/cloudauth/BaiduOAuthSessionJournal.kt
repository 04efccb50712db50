/*
 * Reads, replaces or clears the pending OAuth session record.
 */
package dev.obnofen.data.cloudauth

interface BaiduOAuthSessionJournal {
    fun readPending(): PendingBaiduOAuthSession?
    fun replacePending(session: PendingBaiduOAuthSession): Boolean
    fun clearPending(sessionId: String? = null): Boolean
}
