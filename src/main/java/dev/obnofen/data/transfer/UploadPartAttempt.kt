/*
 * Makes a single provider upload call for one archive part. It takes the provider port from the
 * uploader. It builds a part upload request from the caller's context and scope, the upload token,
 * the part descriptor, and a bounded view of the source that starts at the part's offset.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchivePartDescriptor
import dev.obnofen.core.backup.provider.ArchivePartUploadRequest
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.OpaqueProviderToken
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.UploadedArchivePart

internal class UploadPartAttempt(
    private val uploader: ResumableArchiveObjectUploader,
    private val request: ResumableArchiveUploadRequest,
    private val uploadToken: OpaqueProviderToken,
    private val part: ArchivePartDescriptor,
    private val index: Int,
    private val partBytes: Long
) : suspend () -> ProviderCallResult<UploadedArchivePart> {
    override suspend fun invoke(): ProviderCallResult<UploadedArchivePart> {
        val port: GameArchiveProviderPort = uploader.provider
        // The source offset is index times partBytes. The index is widened to Long before the
        // multiply, so the product cannot overflow Int. For example, index 3 with 5,000,000-byte
        // parts starts reading at byte 15,000,000.
        return port.uploadPart(
            ArchivePartUploadRequest(
                request.context,
                uploadToken,
                part,
                BoundedPartSource(request.source, index.toLong() * partBytes, part),
                request.scope
            )
        )
    }
}
