/*
 * Pairs a restore prefetch lease and its worker with an object index.
 */
package dev.obnofen.data.transfer

import kotlinx.coroutines.Deferred

internal data class PendingArchiveObjectPrefetch(
    val objectIndex: Int,
    val lease: ArchiveRestorePrefetchLease,
    val worker: Deferred<Unit>,
)
