package dev.obnofen.data.baidu

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadReceipt
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadRequest
import kotlinx.coroutines.delay

/**
 * Download a remote range with verification, refreshing stale cached metadata once
 * and retrying retryable failures up to three attempts.
 */
internal suspend fun BaiduGameArchiveProvider.downloadRangeWithRetry(
    request: ArchiveRangeDownloadRequest,
    credential: BaiduCredentialLease,
): ArchiveRangeDownloadReceipt {
    // Caps a range at 4 MiB (4 × 1024 × 1024 bytes), which also keeps the toInt() length below
    // exact.
    if (request.range.lengthBytes > 4_194_304L) fail(BaiduFailureCode.INVALID_ARGUMENT)
    request.scope?.let { requireScope(it, credential) }
    var metadata = rangeMetadataFor(request, credential)
    val initialMetadata = metadata.first
    val initialFromCache = metadata.second
    var remote = initialMetadata
    var fromCache = initialFromCache
    var attempt = 0
    var bytes: ByteArray
    while (true) {
        attempt++
        try {
            bytes = client.downloadRange(
                remote,
                request.range.offsetBytes,
                request.range.lengthBytes.toInt(),
                credential,
                request.scope?.let { scope ->
                    BaiduArchiveRangeIdentity(
                        scope.accountOpaqueId,
                        request.objectKey,
                        request.objectVersion.value,
                        remote.fileId,
                        remote.sizeBytes,
                        remote.providerContentTag,
                    )
                },
            )
            break
        } catch (failure: BaiduProviderException) {
            // Auth failures on cached metadata trigger one refresh. fromCache becomes false, so a
            // second 401/403 falls through to the retry rules.
            if (
                fromCache &&
                failure.code == BaiduFailureCode.HTTP_ERROR &&
                failure.httpStatus in setOf(401, 403)
            ) {
                invalidateRangeMetadata(request, remote)
                val refreshed = rangeMetadataFor(request, credential, true).first
                // A 403 whose refreshed link matches the failed one is rethrown instead of
                // retried.
                if (failure.httpStatus == 403 && refreshed.downloadLink == remote.downloadLink) throw failure
                remote = refreshed
                fromCache = false
                continue
            }
            if (!failure.retryable || attempt >= 3) throw failure
            // Backoff grows with the attempt: 500 ms after the first failure, 1000 ms after the
            // second.
            delay((500L * attempt).coerceAtMost(2_000L))
        }
    }
    val sha256 = Sha256Digest.ofBytes(bytes)
    // The hash is checked only when the range spans the whole object and an expected hash is
    // given.
    if (
        request.range.offsetBytes == 0L &&
        request.range.lengthBytes == request.objectSizeBytes &&
        request.objectSha256 != null &&
        sha256 != request.objectSha256
    ) {
        fail(BaiduFailureCode.INTEGRITY_MISMATCH)
    }
    request.sink.write(0L, bytes, 0, bytes.size)
    return ArchiveRangeDownloadReceipt(request.range, bytes.size, sha256)
}
