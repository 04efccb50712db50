/*
 * Turns running byte and item counts for one commit phase into throttled progress events for an
 * observer. start and finish always emit, while bytesRead and itemCompleted emit only after 256
 * MiB, 128 items or one second since the last event. Totals are fixed at construction and the
 * counts may never exceed them.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.data.transfer.GameArchiveMaterializationCommitPhase
import dev.obnofen.data.transfer.GameArchiveMaterializationCommitProgress

internal class CommitProgressReporter(
    private val phase: GameArchiveMaterializationCommitPhase,
    private val totalBytes: Long,
    private val totalItems: Int,
    private val observer: (GameArchiveMaterializationCommitProgress) -> Unit,
) {
    private var completedBytes = 0L
    private var completedItems = 0
    private var lastReportedBytes = 0L
    private var lastReportedItems = 0
    /**
     * Starts at construction, so the time-based trigger is measured from then until start reports.
     */
    private var lastReportNanos = System.nanoTime()

    init {
        require(totalBytes >= 0L && totalItems >= 0)
    }

    fun start() = report(true)

    fun bytesRead(bytes: Long) {
        require(bytes >= 0L)
        // addExact throws on overflow instead of wrapping to a negative count.
        completedBytes = Math.addExact(completedBytes, bytes)
        require(completedBytes <= totalBytes)
        report(false)
    }

    fun itemCompleted() {
        completedItems = Math.addExact(completedItems, 1)
        require(completedItems <= totalItems)
        report(false)
    }

    fun finish() {
        // Requires the counts to equal the totals exactly, so calling finish early throws.
        require(completedBytes == totalBytes && completedItems == totalItems)
        report(true)
    }

    private fun report(force: Boolean) {
        val now = System.nanoTime()
        // For example, one bytesRead(300 MiB) call crosses the 256 MiB step and reports even
        // within the same second.
        val shouldReport = force ||
            completedBytes - lastReportedBytes >= REPORT_BYTE_STEP ||
            completedItems - lastReportedItems >= REPORT_ITEM_STEP ||
            now - lastReportNanos >= REPORT_INTERVAL_NANOS
        if (!shouldReport) return
        observer(
            GameArchiveMaterializationCommitProgress(
                phase = phase,
                completedBytes = completedBytes,
                totalBytes = totalBytes,
                completedItems = completedItems,
                totalItems = totalItems,
            ),
        )
        lastReportedBytes = completedBytes
        lastReportedItems = completedItems
        lastReportNanos = now
    }

    private companion object {
        const val REPORT_BYTE_STEP = 256L * 1024L * 1024L
        const val REPORT_ITEM_STEP = 128
        const val REPORT_INTERVAL_NANOS = 1_000_000_000L
    }
}
