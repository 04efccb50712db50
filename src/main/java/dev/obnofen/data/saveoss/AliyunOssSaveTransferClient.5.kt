package dev.obnofen.data.saveoss

import dev.obnofen.core.backup.save.SaveBlobByteSource
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class AliyunOssSaveTransferClient {


    private fun validateRangeResponse(
        response: OssHttpResponse,
        grant: ParsedDownloadGrant,
        start: Long,
        end: Long,
        expectedBytes: Int,
    ) {
        requireFixedIdentity(response, grant)
        val expectedRange = "bytes $start-$end/${grant.sizeBytes}"
        // Content-Range must match exactly, e.g. start 0, end 65535, size 100000 gives "bytes
        // 0-65535/100000" with expectedBytes 65536; the declared length and the actual body size
        // must both agree.
        if (singleHeader(response, "content-range") != expectedRange ||
            singleHeader(response, "content-length") != expectedBytes.toString() ||
            response.body.size != expectedBytes
        ) {
            fail(OssSaveTransferFailureCode.RANGE_MISMATCH)
        }
    }

    private fun requireFixedIdentity(response: OssHttpResponse, grant: ParsedDownloadGrant) {
        // The version id and ETag must match the grant, so every range comes from the same object
        // version.
        if (singleHeader(response, "x-oss-version-id") != grant.versionId ||
            !sameETag(singleHeader(response, "etag"), grant.eTag)
        ) fail(OssSaveTransferFailureCode.RANGE_MISMATCH)
    }

    private suspend fun verifySource(
        source: SaveBlobByteSource,
        expectedBytes: Long,
        expectedSha256Hex: String,
    ): OssSaveTransferFailure? {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            var position = 0L
            while (position < expectedBytes) {
                val requested = minOf(buffer.size.toLong(), expectedBytes - position).toInt()
                val read = source.read(position, buffer, 0, requested)
                // A read of zero, a negative count or more than requested means the source no
                // longer matches; this failure is not retryable.
                if (read <= 0 || read > requested) return OssSaveTransferFailure(OssSaveTransferFailureCode.SOURCE_CHANGED, false, 1)
                digest.update(buffer, 0, read)
                position += read
            }
            // A further one-byte read must return 0, so a source that grew past expectedBytes
            // counts as changed, as does a short read or a digest mismatch.
            if (source.read(position, buffer, 0, 1) != 0 ||
                digest.digest().toHex() != expectedSha256Hex
            ) OssSaveTransferFailure(OssSaveTransferFailureCode.SOURCE_CHANGED, false, 1)
            else null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            OssSaveTransferFailure(OssSaveTransferFailureCode.LOCAL_IO, true, 1)
        }
    }

    private suspend fun verifyTarget(target: OssResumableDownloadTarget, size: Long): String {
        if (target.sizeBytes() != size) fail(OssSaveTransferFailureCode.LOCAL_IO)
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var position = 0L
        while (position < size) {
            val requested = minOf(buffer.size.toLong(), size - position).toInt()
            val read = target.read(position, buffer, 0, requested)
            if (read <= 0 || read > requested) fail(OssSaveTransferFailureCode.LOCAL_IO)
            digest.update(buffer, 0, read)
            position += read
        }
        // As with the source, extra bytes past size make the target invalid.
        if (target.read(position, buffer, 0, 1) != 0) fail(OssSaveTransferFailureCode.LOCAL_IO)
        return digest.digest().toHex()
    }

    private suspend fun safeSize(target: OssResumableDownloadTarget): Long =
        try {
            // Negative sizes and failed size lookups both become 0.
            target.sizeBytes().coerceAtLeast(0L)
        } catch (_: Exception) {
            0L
        }

    private suspend fun rollbackRange(target: OssResumableDownloadTarget, safeSizeBytes: Long) {
        // NonCancellable lets the rollback finish even when the caller is being cancelled.
        withContext(NonCancellable) { rollbackRangeBody(target, safeSizeBytes) }
    }

    private fun singleHeader(response: OssHttpResponse, name: String): String {
        // Header names match case-insensitively; a repeated header or a multi-valued entry is
        // rejected, not merged.
        val values = response.headers.entries.filter { it.key.equals(name, ignoreCase = true) }
        if (values.size != 1 || values.single().value.size != 1) fail(OssSaveTransferFailureCode.INVALID_RESPONSE)
        return requireOpaque(values.single().value.single(), maximumLength = HttpHeaderLimit)
    }

    private fun requireOpaque(value: String, maximumLength: Int, rejectNullLiteral: Boolean = false): String {
        // CR, LF and NUL are rejected along with blank or overlong values.
        if (value.isBlank() || value.length > maximumLength ||
            value.any { it == '\r' || it == '\n' || it == '\u0000' } ||
            (rejectNullLiteral && value.equals("null", ignoreCase = true))
        ) fail(OssSaveTransferFailureCode.INVALID_RESPONSE)
        return value
    }

    private fun sameETag(first: String, second: String): Boolean {
        return normalizeETag(first) == normalizeETag(second)
    }

    // Strips one pair of surrounding quotes so quoted and bare ETags compare equal.
    private fun normalizeETag(value: String): String {
        var result = requireOpaque(value, maximumLength = 512)
        if (result.length >= 2 && result.startsWith('"') && result.endsWith('"')) result = result.substring(1, result.length - 1)
        return result
    }

    private fun failedUpload(error: OssTransferException, attempts: Int): OssSaveUploadResult.Failed =
        OssSaveUploadResult.Failed(failure(error, attempts))

    private fun failedDownload(error: OssTransferException, attempts: Int, resumableBytes: Long): OssSaveDownloadResult.Failed =
        OssSaveDownloadResult.Failed(failure(error, attempts), resumableBytes = resumableBytes.coerceAtLeast(0L))

    private fun failure(error: OssTransferException, attempts: Int): OssSaveTransferFailure =
        OssSaveTransferFailure(
            code = error.code,
            retryable = error.retryable,
            attempts = attempts,
            httpStatus = error.httpStatus,
            remoteMutationMayHaveOccurred = error.remoteMutationMayHaveOccurred,
        )

    /**
     * Masking with 0xff keeps negative bytes positive, so -1 becomes "ff" and 10 becomes "0a".
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> (byte.toInt() and 0xff).toString(16).padStart(2, '0') }

    private fun fail(code: OssSaveTransferFailureCode): Nothing =
        throw OssTransferException(code)

    companion object {
        private const val HttpHeaderLimit = 4096
    }
}
