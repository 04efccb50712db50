/*
 * Stops a pending prefetch worker, waits for it to finish, then releases its lease.
 */
package dev.obnofen.data.transfer

import kotlinx.coroutines.CoroutineScope

internal class PendingPrefetchCancelAndRelease(
    private val ready: PendingArchiveObjectPrefetch,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            ready.worker.cancel()
            ready.worker.join()
        } finally {
            ready.lease.release()
        }
    }
}
