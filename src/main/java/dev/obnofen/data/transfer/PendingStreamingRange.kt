/*
 * Tracks one in-flight streaming range request together with its spool, budget reservation, worker
 * and dispatch window.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveByteRange
import kotlinx.coroutines.Deferred

internal class PendingStreamingRange(
    val range: ArchiveByteRange,
    val spool: ArchiveRangeSpool,
    private val reservation: ArchiveTransferRequestBudget.Reservation,
    val worker: Deferred<StreamingRangeReply>,
    val dispatchedWindow: Int,
) {
    suspend fun release() {
        // The finally block closes the reservation even when discarding the spool throws.
        try {
            spool.discard()
        } finally {
            reservation.close()
        }
    }
}
