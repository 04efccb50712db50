package com.caltania.winns.backup

/**
 * Stops account-bound game-archive work for the given scopes and suspends until it is quiescent.
 */
internal interface AccountBoundArchiveQuiescer {
    /**
     * Key entries may be null, and services are passed untyped.
     */
    suspend fun stopAndAwait(
        keysToQuiesce: Set<AccountBoundArchiveScopeKey?>,
        servicesToQuiesce: Set<*>,
    )
}
