/*
 * Performs one provider range download into a preallocated sink and records monotonic start and
 * end times around that call.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadRequest
import dev.obnofen.core.backup.provider.RemoteArchiveObject

internal class RangeDownloadCall(
    private val downloader: ResumableArchiveObjectDownloader,
    private val request: ResumableArchiveDownloadRequest,
    private val observed: RemoteArchiveObject,
    private val range: ArchiveByteRange,
    private val allocated: BufferedRangeSink,
) : suspend () -> ArchiveDownloadResponse {
    override suspend fun invoke(): ArchiveDownloadResponse {
        // System.nanoTime is monotonic, so the start and end stamps give elapsed time but not a
        // wall-clock instant.
        val started = System.nanoTime()
        // Takes object key, version, size and provider checksums from the observed remote object,
        // and the expected SHA-256, context and scope from the request; the provider writes the
        // range's bytes into allocated.
        val response = downloader.provider.downloadRange(
            ArchiveRangeDownloadRequest(
                context = request.context,
                objectKey = observed.objectKey,
                objectVersion = observed.version,
                objectSizeBytes = observed.sizeBytes,
                objectSha256 = request.expectedSha256,
                providerChecksums = observed.providerChecksums,
                range = range,
                sink = allocated,
                scope = request.scope,
            ),
        )
        return ArchiveDownloadResponse(response, started, System.nanoTime())
    }
}
