/*
 * Runs a range download call under the shared ArchiveTransferRequestBudget, so each worker's
 * provider request goes through that budget's withRequest.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.RemoteArchiveObject
import kotlinx.coroutines.CoroutineScope

internal class RangeDownloadWorker(
    private val downloader: ResumableArchiveObjectDownloader,
    private val request: ResumableArchiveDownloadRequest,
    private val observed: RemoteArchiveObject,
    private val range: ArchiveByteRange,
    private val allocated: BufferedRangeSink,
) : suspend (CoroutineScope) -> ArchiveDownloadResponse {
    /**
     * The scope argument is not used; the budget gets a fresh RangeDownloadCall built from this
     * worker's fields.
     */
    override suspend fun invoke(scope: CoroutineScope): ArchiveDownloadResponse =
        ArchiveTransferRequestBudget.withRequest(
            RangeDownloadCall(downloader, request, observed, range, allocated),
        )
}
