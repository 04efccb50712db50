package com.caltania.winns.backup

import dev.obnofen.core.backup.TransferTaskId

/**
 * Stops account-bound game-archive work for the given scopes and suspends until it is quiescent.
 */
internal interface AccountBoundArchiveQuiescer {
    /**
     * Cancels the [cancel] tasks and waits for them and for the committing [awaitCommit] tasks;
     * false when they could not be stopped.
     */
    suspend fun stopAndAwait(
        cancel: Set<TransferTaskId>,
        awaitCommit: Set<TransferTaskId>,
    ): Boolean
}
