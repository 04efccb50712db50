/*
 * Wraps cleanup of the staging area for one restore task as a coroutine block.
 */
package dev.obnofen.data.transfer

import kotlinx.coroutines.CoroutineScope

internal class ArchiveStagingCleanup(
    private val request: GameArchiveRestoreRequest,
) : suspend (CoroutineScope) -> Any? {

    /**
     * The scope is unused, and the cleanup result is passed back as Any?.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        request.staging.cleanupTask(request.restoreTaskId)
}
