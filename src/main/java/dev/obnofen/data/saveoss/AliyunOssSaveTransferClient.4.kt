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
    private suspend fun downloadEmpty(
        grant: ParsedDownloadGrant,
        target: OssResumableDownloadTarget,
        initialResumeOffsetBytes: Long,
    ): OssSaveDownloadResult {
        for (attempt in 1..maximumDownloadAttemptsPerRange) {
            if (clockMillis() >= grant.expiresAtEpochMillis) {
                return failedDownload(
                    OssTransferException(OssSaveTransferFailureCode.EXPIRED_CAPABILITY),
                    attemptCount = max(1, attempt - 1),
                    target.safeSize(),
                )
            }
            try {
                val response = transport.get(OssGetRequest(grant.uri, grant.headers, 1))
                if (response.redirected) {
                    return failedDownload(OssTransferException(OssSaveTransferFailureCode.REDIRECT_REJECTED), attempt, 0L)
                }
                when (response.status) {
                    200 -> {
                        requireFixedIdentity(response, grant)
                        // An empty object needs both an empty body and a content-length header of
                        // exactly "0". A missing header fails here.
                        if (
                            response.body.size != 0 ||
                            response.singleHeader("content-length") != "0"
                        ) {
                            fail(OssSaveTransferFailureCode.RANGE_MISMATCH)
                        }
                        // The target is emptied and flushed before the digest comparison, so an
                        // integrity failure still leaves it empty.
                        target.truncate(0)
                        target.flush()
                        // Zero bytes can only hash to the empty-content digest, so any other
                        // expected digest fails.
                        if (grant.sha256 != Sha256Digest.EMPTY_CONTENT) {
                            fail(OssSaveTransferFailureCode.INTEGRITY_MISMATCH)
                        }
                        return OssSaveDownloadResult.Verified(
                            contentSizeBytes = 0L,
                            sha256 = Sha256Digest.EMPTY_CONTENT,
                            resumedFromBytes = initialResumeOffsetBytes,
                        )
                    }
                    // On the last attempt this falls through to a retryable HTTP_ERROR.
                    408, 429, in 500..599 -> {
                        if (attempt < maximumDownloadAttemptsPerRange) continue
                    }
                }
                // Any status other than 200 ends the download at once. It is marked retryable only
                // for 408, 429 and 5xx.
                return failedDownload(
                    OssTransferException(
                        OssSaveTransferFailureCode.HTTP_ERROR,
                        retryable = response.status in 500..599 || response.status == 408 || response.status == 429,
                        httpStatus = response.status,
                    ),
                    attemptCount = attempt,
                    0L,
                )
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so the generic Exception catch below never turns it
                // into a LOCAL_IO failure.
                throw cause
            } catch (cause: OssTransportException) {
                // Transport errors are retried only while attempts remain and the grant is still
                // unexpired.
                if (attempt < maximumDownloadAttemptsPerRange && clockMillis() < grant.expiresAtEpochMillis) continue
                if (clockMillis() >= grant.expiresAtEpochMillis) {
                    return failedDownload(OssTransferException(OssSaveTransferFailureCode.EXPIRED_CAPABILITY), attempt, 0L)
                }
                return failedDownload(OssTransferException(OssSaveTransferFailureCode.TRANSPORT_FAILED, retryable = true), attempt, 0L)
            } catch (cause: OssTransferException) {
                // Mismatches raised by fail() inside this block end the download without retry.
                return failedDownload(cause, attempt, 0L)
            } catch (_: Exception) {
                return failedDownload(OssTransferException(OssSaveTransferFailureCode.LOCAL_IO, retryable = true), attempt, 0L)
            }
        }
        // Reached only when maximumDownloadAttemptsPerRange is below 1, because the loop never
        // continues past its last attempt.
        return failedDownload(
            OssTransferException(OssSaveTransferFailureCode.TRANSPORT_FAILED, retryable = true),
            maximumDownloadAttemptsPerRange,
            0L,
        )
    }

    private fun requireFixedIdentity(
        response: OssHttpResponse,
        grant: ParsedDownloadGrant,
    ) {
        // A negative grant length means no fixed length, so the header is not checked.
        if (grant.contentLength < 0L) return
        val contentLength = response.singleHeader("content-length")?.toLongOrNull()
        // The header must be present, numeric and equal to the grant length.
        if (contentLength == null || contentLength != grant.contentLength) {
            fail(OssSaveTransferFailureCode.RANGE_MISMATCH)
        }
    }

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

    private class OssTransferException(
        val code: OssSaveTransferFailureCode,
        val retryable: Boolean = false,
        val httpStatus: Int? = null,
        val requestIdConfirmed: Boolean = false,
    ) : Exception(code.name)

    companion object {
        /**
         * 32 MiB is 33,554,432 bytes.
         */
        private const val DEFAULT_PART_SIZE_BYTES = 32L * 1024L * 1024L
        private const val DEFAULT_MAXIMUM_ATTEMPTS = 3
    }
}
