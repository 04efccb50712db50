/*
 * Tracks one in-flight archive range download together with its buffering sink, budget
 * reservation, worker and dispatch window.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveByteRange
import kotlinx.coroutines.Deferred

internal class PendingArchiveDownload(
    val range: ArchiveByteRange,
    val sink: BufferedRangeSink,
    private val reservation: ArchiveTransferRequestBudget.Reservation,
    val worker: Deferred<ArchiveDownloadResponse>,
    val dispatchedWindow: Int,
) {
    /**
     * Drops the buffered bytes first, then closes the budget reservation.
     */
    fun release() {
        sink.discard()
        reservation.close()
    }
}
