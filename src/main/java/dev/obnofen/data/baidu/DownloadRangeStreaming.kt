package dev.obnofen.data.baidu

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadReceipt
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadRequest
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun BaiduGameArchiveProvider.downloadRangeStreaming(
    wroteToSink: Ref.BooleanRef,
    request: ArchiveRangeDownloadRequest,
    credential: BaiduCredentialLease,
): ArchiveRangeDownloadReceipt {
    // The flag is shared with the caller, so a call that starts with bytes already in the sink
    // cannot start over cleanly.
    if (wroteToSink.element) fail(BaiduFailureCode.TRANSPORT_FAILED)
    // A single range request is limited to 16 MiB.
    if (request.range.lengthBytes > 16777216L) fail(BaiduFailureCode.INVALID_ARGUMENT)
    request.scope?.let { requireScope(it, credential) }
    val digest = MessageDigest.getInstance("SHA-256")
    val (file, fromCache) = rangeMetadataFor(request, credential)
    val written = try {
        receive(request, credential, wroteToSink, digest, file)
    } catch (failure: BaiduProviderException) {
        // Once the sink holds bytes, a rejected credential is reported as a transport failure.
        if (wroteToSink.element && isRejectedCredential(failure)) fail(BaiduFailureCode.TRANSPORT_FAILED)
        // Retry once, only if nothing was written yet, the metadata came from cache and the status
        // is 401 or 403, forcing a refresh.
        if (!wroteToSink.element && fromCache && failure.code == BaiduFailureCode.HTTP_ERROR &&
            failure.httpStatus in setOf(401, 403)
        ) {
            invalidateRangeMetadata(request, file)
            val (refreshed, _) = rangeMetadataFor(request, credential, true)
            // A 403 on an unchanged link would fail the same way, so the first error is kept.
            if (failure.httpStatus == 403 && refreshed.downloadLink == file.downloadLink) throw failure
            // The digest is reused because it only advances after a sink write, and none happened.
            receive(request, credential, wroteToSink, digest, refreshed)
        } else {
            throw failure
        }
    }
    // Lowercase two-digit hex per byte, so byte -1 becomes "ff".
    val sha = Sha256Digest.parse(digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) })
    // Only a range covering the whole object from offset 0 can be checked against the object hash.
    if (request.range.offsetBytes == 0L && request.range.lengthBytes == request.objectSizeBytes &&
        request.objectSha256 != null && request.objectSha256 != sha
    ) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
    return ArchiveRangeDownloadReceipt(request.range, written, sha)
}

private suspend fun BaiduGameArchiveProvider.receive(
    request: ArchiveRangeDownloadRequest,
    credential: BaiduCredentialLease,
    wroteToSink: Ref.BooleanRef,
    digest: MessageDigest,
    file: BaiduRemoteFile,
): Long = client.downloadRangeStreaming(
    file,
    request.range.offsetBytes,
    request.range.lengthBytes.toInt(),
    credential,
    request.scope?.let { scope ->
        BaiduArchiveRangeIdentity(
            scope.accountOpaqueId,
            request.objectKey,
            request.objectVersion.value,
            file.fileId,
            file.sizeBytes,
            file.providerContentTag,
        )
    },
) { offset, buffer, length ->
    wroteToSink.element = true
    // The flag is set before writing, so even a failed write counts as touching the sink.
    try {
        request.sink.write(offset, buffer, 0, length)
    } catch (cause: CancellationException) {
        // Cancellation passes through; any other sink error becomes TRANSPORT_FAILED.
        throw cause
    } catch (e: Exception) {
        fail(BaiduFailureCode.TRANSPORT_FAILED)
    }
    digest.update(buffer, 0, length)
}
