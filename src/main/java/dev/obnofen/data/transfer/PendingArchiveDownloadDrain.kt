package dev.obnofen.data.transfer

import java.util.ArrayDeque
import kotlin.jvm.internal.Ref

/**
 * Waits for every in-flight range worker, releases their buffers and, unless all ranges
 * were persisted, cuts the target back to the last confirmed checkpoint.
 */
internal suspend fun drainPendingDownloads(
    pending: ArrayDeque<PendingArchiveDownload>,
    allPersisted: Ref.BooleanRef,
    request: ResumableArchiveDownloadRequest,
    checkpoint: Ref.ObjectRef<ArchiveObjectTransferCheckpoint>,
) {
    try {
        pending.forEach { download -> download.worker.join() }
    } finally {
        for (download in pending) {
            download.release()
        }
        pending.clear()
    }
    // Reached only after every worker has joined, so no write lands past the cut.
    if (!allPersisted.element) {
        request.target.truncate(checkpoint.element.confirmedBytes)
    }
}
