/*
 * Uploads one archive part, picked by its index in the part list, while holding a share of the
 * transfer byte budget. It works out how many bytes to reserve from the part's size and the number
 * of buffered copies. It then passes that count and an UploadPartAttempt for the part to
 * ArchiveTransferRequestBudget.withPermit, and returns the provider result unchanged.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchivePartDescriptor
import dev.obnofen.core.backup.provider.OpaqueProviderToken
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.UploadedArchivePart
import kotlinx.coroutines.CoroutineScope

internal class FillWindowBlock(
    private val parts: List<ArchivePartDescriptor>,
    private val index: Int,
    private val bufferCopies: Int,
    private val uploader: ResumableArchiveObjectUploader,
    private val request: ResumableArchiveUploadRequest,
    private val uploadToken: OpaqueProviderToken,
    private val partBytes: Long
) : suspend (CoroutineScope) -> ProviderCallResult<UploadedArchivePart> {
    override suspend fun invoke(scope: CoroutineScope): ProviderCallResult<UploadedArchivePart> {
        val part = parts[index]
        // Reserve budget for every buffered copy of the part before uploading it.
        val requiredBufferBytes = Math.multiplyExact(part.sizeBytes, bufferCopies.toLong())

        return ArchiveTransferRequestBudget.withPermit(
            requiredBufferBytes,
            UploadPartAttempt(uploader, request, uploadToken, part, index, partBytes)
        )
    }
}
