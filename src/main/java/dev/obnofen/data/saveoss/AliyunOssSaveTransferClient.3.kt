package dev.obnofen.data.saveoss

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.data.saveclient.SaveDownloadObject
import dev.obnofen.data.saveclient.SaveDownloadTicket
import java.util.concurrent.CancellationException
import kotlin.math.max

public class AliyunOssSaveTransferClient(
    private val transport: OssTransport,
    private val clockMillis: () -> Long,
    private val maximumDownloadAttemptsPerRange: Int,
    private val rangeBytes: Int,
) {
    public companion object

    // Parses the download grant, fetches the object range by range with retries, verifies the
    // integrity digest and reports failures together with the bytes that can be resumed.
    public suspend fun downloadObject(
        ticket: SaveDownloadTicket,
        remoteObject: SaveDownloadObject,
        target: OssResumableDownloadTarget,
    ): OssSaveDownloadResult {
        val grant = try {
            AliyunOssCapabilityParser.download(ticket, remoteObject, clockMillis())
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: OssTransferException) {
            return failedDownload(failure, attempts = 1, resumableBytes = safeSize(target))
        } catch (_: Exception) {
            return failedDownload(
                OssTransferException(OssSaveTransferFailureCode.INVALID_CAPABILITY),
                attempts = 1,
                resumableBytes = safeSize(target),
            )
        }
        val originalSize = try {
            target.sizeBytes()
        } catch (_: Exception) {
            // The file size is unknown here, so nothing can be offered for resume.
            return failedDownload(
                OssTransferException(OssSaveTransferFailureCode.LOCAL_IO, retryable = true),
                attempts = 1,
                resumableBytes = 0L,
            )
        }
        try {
            var offset = originalSize
            // A negative reported size is treated as a local I/O failure.
            if (offset < 0L) fail(OssSaveTransferFailureCode.LOCAL_IO)
            // A local file longer than the remote object cannot be resumed.
            if (offset > grant.sizeBytes) {
                target.truncate(0L)
                target.flush()
                offset = 0L
            }
            if (grant.sizeBytes == 0L) return downloadEmpty(grant, target, originalSize.coerceAtMost(0L))
            while (offset < grant.sizeBytes) {
                val end = minOf(grant.sizeBytes - 1L, offset + rangeBytes - 1L)
                // Each request covers at most rangeBytes bytes, so the count always fits an Int.
                // Example: size 10 and rangeBytes 4 give ranges 0-3, 4-7 and 8-9, expecting 4, 4
                // and 2 bytes.
                val expected = Math.toIntExact(end - offset + 1L)
                var response: OssHttpResponse? = null
                var lastFailure: OssTransferException? = null
                for (attempt in 1..maximumDownloadAttemptsPerRange) {
                    // Expiry is checked before each attempt is sent. The attempt that was not sent
                    // is not counted, but at least 1 is reported.
                    if (clockMillis() >= grant.expiresAtEpochMillis) {
                        return failedDownload(
                            OssTransferException(OssSaveTransferFailureCode.EXPIRED_CAPABILITY),
                            max(1, attempt - 1),
                            offset,
                        )
                    }
                    try {
                        val rangeHeaders = grant.headers + ("range" to "bytes=$offset-$end")
                        response = transport.get(OssGetRequest(grant.uri, rangeHeaders, expected))
                        if (response.redirected) {
                            return failedDownload(
                                OssTransferException(OssSaveTransferFailureCode.REDIRECT_REJECTED),
                                attempt,
                                offset,
                            )
                        }
                        if (response.status != 206) {
                            // Only 5xx, 408 and 429 are retried within this range. The flag is
                            // still reported on the final failure, so the caller can decide
                            // whether to retry later.
                            val retryable = response.status in 500..599 || response.status == 408 || response.status == 429
                            if (retryable && attempt < maximumDownloadAttemptsPerRange) {
                                continue
                            }
                            return failedDownload(
                                OssTransferException(
                                    OssSaveTransferFailureCode.HTTP_ERROR,
                                    retryable,
                                    response.status,
                                ),
                                attempt,
                                offset,
                            )
                        }
                        validateRangeResponse(response, grant, offset, end, expected)
                        lastFailure = null
                        break
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (_: OssTransportException) {
                        lastFailure = OssTransferException(
                            OssSaveTransferFailureCode.TRANSPORT_FAILED,
                            retryable = true,
                        )
                        // An expired grant is reported as expired rather than as a transport
                        // failure, since retrying with it cannot succeed.
                        if (clockMillis() >= grant.expiresAtEpochMillis) {
                            return failedDownload(
                                OssTransferException(OssSaveTransferFailureCode.EXPIRED_CAPABILITY),
                                attempt,
                                offset,
                            )
                        }
                        if (attempt == maximumDownloadAttemptsPerRange) {
                            return failedDownload(lastFailure, attempt, offset)
                        }
                    } catch (failure: OssTransferException) {
                        return failedDownload(failure, attempt, offset)
                    }
                }
                // The body is missing only when the attempt loop never ran, which happens when
                // maximumDownloadAttemptsPerRange is below 1.
                val bytes = response?.body
                if (bytes == null) {
                    return failedDownload(
                        lastFailure ?: OssTransferException(
                            OssSaveTransferFailureCode.TRANSPORT_FAILED,
                            retryable = true,
                        ),
                        maximumDownloadAttemptsPerRange,
                        offset,
                    )
                }
                val nextOffset = offset + bytes.size
                try {
                    target.write(offset, bytes, 0, bytes.size)
                    target.flush()
                    // Comparing the file length with nextOffset catches short writes and data left
                    // beyond the range.
                    if (target.sizeBytes() != nextOffset) fail(OssSaveTransferFailureCode.LOCAL_IO)
                } catch (failure: CancellationException) {
                    // The partial range is rolled back before cancellation propagates, so the file
                    // ends on a range boundary.
                    rollbackRange(target, offset)
                    throw failure
                } catch (_: Exception) {
                    // If rollback fails, the file contents are uncertain, so nothing is offered
                    // for resume.
                    val safeOffset = if (rollbackRange(target, offset)) offset else 0L
                    return failedDownload(
                        OssTransferException(OssSaveTransferFailureCode.LOCAL_IO, retryable = true),
                        attempts = 1,
                        resumableBytes = safeOffset,
                    )
                }
                offset = nextOffset
            }
            // The digest covers the whole file, including bytes kept from an earlier run.
            val actualDigest = verifyTarget(target, grant.sizeBytes)
            if (actualDigest == grant.sha256) {
                return OssSaveDownloadResult.Verified(
                    grant.sizeBytes,
                    Sha256Digest.parse(grant.sha256),
                    originalSize.coerceIn(0L, grant.sizeBytes),
                )
            }
            // After a mismatch the file is emptied, so the next run restarts instead of resuming a
            // corrupt prefix.
            target.truncate(0L)
            target.flush()
            return failedDownload(
                OssTransferException(OssSaveTransferFailureCode.INTEGRITY_MISMATCH),
                attempts = 1,
                resumableBytes = 0L,
            )
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: OssTransferException) {
            // Unexpected failures report the current file length as resumable.
            return failedDownload(failure, attempts = 1, resumableBytes = safeSize(target))
        } catch (_: Exception) {
            return failedDownload(
                OssTransferException(OssSaveTransferFailureCode.LOCAL_IO, retryable = true),
                attempts = 1,
                resumableBytes = safeSize(target),
            )
        }
    }

}
