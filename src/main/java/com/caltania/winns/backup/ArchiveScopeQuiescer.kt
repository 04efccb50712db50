/*
 * Connects the account-bound quiescer interface to the archive transfer service's companion
 * object. The cancel and await-commit task sets are passed through, and the companion's Boolean
 * answer is returned as is.
 */
package com.caltania.winns.backup

import com.caltania.winns.backup.archive.GameArchiveTransferService
import dev.obnofen.core.backup.TransferTaskId

internal class ArchiveScopeQuiescer(
    private val companion: GameArchiveTransferService.Companion,
) : AccountBoundArchiveQuiescer {
    /**
     * Both sets go to the companion's account-boundary stop unchanged.
     */
    override suspend fun stopAndAwait(cancel: Set<TransferTaskId>, awaitCommit: Set<TransferTaskId>): Boolean =
        companion.stopAndAwaitForAccountBoundary(cancel, awaitCommit)
}
