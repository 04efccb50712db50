/*
 * Tears down an in-progress ranged download. All pending workers are joined before any of them is
 * released, then the queue is emptied. An incomplete target is cut back to the checkpoint's
 * confirmed size before its spools are discarded.
 */
package dev.obnofen.data.transfer

import java.util.ArrayDeque

import kotlinx.coroutines.CoroutineScope

// Runs every cleanup step even if an earlier one fails, then rethrows the first failure.
internal suspend fun CoroutineScope.cleanupActiveDataDownload(
    pending: ArrayDeque<PendingStreamingRange>,
    completed: Boolean,
    target: ArchiveRangeSpoolTarget,
    checkpoint: ArchiveObjectTransferCheckpoint,
) {
    var cleanupFailure: Throwable? = null
    // runCatching also captures a cancellation thrown by join, so the later steps still run and it
    // is rethrown at the end.
    pending.forEach { entry ->
        runCatching { entry.worker.join() }
            .onFailure { failure -> cleanupFailure = cleanupFailure ?: failure }
    }
    pending.forEach { entry ->
        runCatching { entry.release() }
            .onFailure { failure -> cleanupFailure = cleanupFailure ?: failure }
    }
    pending.clear()
    runCatching {
        if (!completed) {
            // Drops bytes written past the last confirmed point, so a resumed download restarts
            // from known-good data.
            target.truncate(checkpoint.confirmedBytes)
        }
    }
        .onFailure { failure -> cleanupFailure = cleanupFailure ?: failure }
    runCatching { target.discardRangeSpools() }
        .onFailure { failure -> cleanupFailure = cleanupFailure ?: failure }
    cleanupFailure?.let { throw it }
}
