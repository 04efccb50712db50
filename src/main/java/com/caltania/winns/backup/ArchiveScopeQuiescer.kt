package com.caltania.winns.backup

import com.caltania.winns.backup.archive.GameArchiveTransferService

private class ArchiveScopeQuiescer(
    private val companion: GameArchiveTransferService.Companion,
) : AccountBoundArchiveQuiescer {
    /**
     * Both sets are untyped here and go to the companion's account-boundary stop unchanged.
     */
    override suspend fun stopAndAwait(scopes: Set<*>, keys: Set<*>) {
        companion.stopAndAwaitForAccountBoundary(scopes, keys)
    }
}
