/*
 * Holds an OSS transport, a millisecond clock, a default part size and attempt limits per upload
 * part and per download range. Transfer errors are thrown as a private exception that carries a
 * failure code and a retryable flag. failedDownload turns such an exception into a Failed download
 * result, adding the attempt count and resume offset. Upload plans nest: a plan holds volumes, and
 * each volume holds parts, each paired with its HTTP request and size.
 */
package dev.obnofen.data.saveoss

import dev.obnofen.core.backup.Sha256Digest
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.math.max

class AliyunOssSaveTransferClient(
    private val transport: OssTransport,
    private val clockMillis: () -> Long,
    private val defaultPartSizeBytes: Long = DEFAULT_PART_SIZE_BYTES,
    private val maximumUploadAttemptsPerPart: Int = DEFAULT_MAXIMUM_ATTEMPTS,
    private val maximumDownloadAttemptsPerRange: Int = DEFAULT_MAXIMUM_ATTEMPTS,
) {

    private fun requireFixedIdentity(
        response: OssHttpResponse,
        grant: ParsedDownloadGrant,
    ) {
        // A negative grant length turns the check off, so any response passes.
        if (grant.contentLength < 0L) return
        val contentLength = response.singleHeader("content-length")?.toLongOrNull()
        // A missing or non-numeric header counts as a mismatch: with a grant length of 1000, a
        // header of "999" fails with RANGE_MISMATCH, and so does no header at all.
        if (contentLength == null || contentLength != grant.contentLength) {
            fail(OssSaveTransferFailureCode.RANGE_MISMATCH)
        }
    }

    /**
     * The code and retryable flag come from the exception, but httpStatus and requestIdConfirmed
     * are not carried into the result.
     */
    private fun failedDownload(
        cause: OssTransferException,
        attemptCount: Int,
        resumedFromBytes: Long,
    ): OssSaveDownloadResult.Failed =
        OssSaveDownloadResult.Failed(
            code = cause.code,
            retryable = cause.retryable,
            attemptCount = attemptCount,
            resumedFromBytes = resumedFromBytes,
        )

    /**
     * The Nothing return type lets callers use fail as an expression, since it always throws.
     */
    private fun fail(
        code: OssSaveTransferFailureCode,
    ): Nothing {
        throw OssTransferException(code)
    }

    private data class ParsedUploadPlan(
        val volumes: List<ParsedUploadVolume>,
    )

    private data class ParsedUploadVolume(
        val volume: OssUploadVolume,
        val parts: List<ParsedUploadPart>,
    )

    private data class ParsedUploadPart(
        val part: OssUploadPart,
        val httpRequest: OssHttpRequest,
        val partSizeBytes: Long,
    )

    private data class ParsedUploadCommit(
        val httpRequest: OssHttpRequest,
        val totalBytes: Long,
    )

    private data class ParsedDownloadGrant(
        val uri: URI,
        val expiresAtEpochMillis: Long,
        val headers: Map<String, String>,
        val sha256: Sha256Digest,
        val contentLength: Long,
        val segmentSizeBytes: Long,
        val expectedSegments: Int,
    )

    /**
     * retryable defaults to false, so errors raised through fail are never marked retryable.
     */
    private class OssTransferException(
        val code: OssSaveTransferFailureCode,
        val retryable: Boolean = false,
        val httpStatus: Int? = null,
        val requestIdConfirmed: Boolean = false,
    ) : Exception(code.name)

    companion object {
        /**
         * 32 MiB, that is 33,554,432 bytes.
         */
        private const val DEFAULT_PART_SIZE_BYTES = 32L * 1024L * 1024L
        private const val DEFAULT_MAXIMUM_ATTEMPTS = 3
    }
}
