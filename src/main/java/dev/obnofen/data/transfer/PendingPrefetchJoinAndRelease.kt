/*
 * Waits for the pending prefetch, if one is set, to finish and then releases its lease.
 */
package dev.obnofen.data.transfer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal class PendingPrefetchJoinAndRelease(
    private val pending: Ref.ObjectRef<PendingArchiveObjectPrefetch?>,
) : suspend (CoroutineScope) -> Unit? {

    override suspend fun invoke(scope: CoroutineScope): Unit? =
        try {
            // This does nothing when no prefetch is pending. The ref is read again in finally, so
            // the lease released belongs to whatever prefetch it holds then.
            pending.element?.worker?.join()
        } finally {
            pending.element?.lease?.release()
        }
}
