/*
 * Uploads save blobs to object storage through signed capabilities, and downloads them back into a
 * resumable local target. Each upload first checks the grant and the local bytes against the
 * expected size and SHA-256. It then sends a PUT, retrying some failures, and turns the returned
 * version header into a finalize claim. Downloads fetch the object in fixed-size byte ranges and
 * write each range at its offset. Every range must come back with the same version id and ETag. At
 * the end the whole file is hashed, and failures report how many bytes can be kept for a later
 * resume.
 */
package dev.obnofen.data.saveoss

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.save.SaveBlobByteSource
import dev.obnofen.data.saveclient.FinalizeSaveObjectClaim
import dev.obnofen.data.saveclient.OpaqueStagingVersionId
import dev.obnofen.data.saveclient.SaveDownloadObject
import dev.obnofen.data.saveclient.SaveDownloadTicket
import dev.obnofen.data.saveclient.SaveObjectReservationId
import dev.obnofen.data.saveclient.SaveUploadCredentials
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The primary constructor takes the transport and clock as arguments, so both can be replaced.
 * Every expiry decision reads clockMillis() at the moment it is made, rather than caching one
 * value.
 */
internal class AliyunOssSaveTransferClient(
    private val transport: OssTransport,
    private val clockMillis: () -> Long,
    private val maximumUploadAttempts: Int,
    private val maximumDownloadAttemptsPerRange: Int,
    private val rangeBytes: Int,
    private val endpoint: OssEndpointSetting = OssEndpointSetting.OFFICIAL,
) {
    init {
        // Attempt counts are capped at five, so any loop below makes between one and five requests
        // per object or per range.
        require(maximumUploadAttempts in 1..5)
        require(maximumDownloadAttemptsPerRange in 1..5)
        // The range size is bounded between 64 KiB and 4 MiB. This keeps each range's byte count
        // within Int, which the Math.toIntExact in downloadObject relies on.
        require(rangeBytes in 64 * 1024..4 * 1024 * 1024)
    }

    /**
     * The convenience constructor wires in an HttpUrlConnectionOssTransport with the given
     * timeouts and System.currentTimeMillis as the clock. The same endpoint setting goes to both
     * the transport and the capability parser.
     */
    constructor(
        maximumUploadAttempts: Int = 3,
        maximumDownloadAttemptsPerRange: Int = 3,
        rangeBytes: Int = 4 * 1024 * 1024,
        connectTimeoutMillis: Int = 10_000,
        readTimeoutMillis: Int = 60_000,
        endpoint: OssEndpointSetting = OssEndpointSetting.OFFICIAL,
    ) : this(
        HttpUrlConnectionOssTransport(connectTimeoutMillis, readTimeoutMillis, endpoint),
        System::currentTimeMillis,
        maximumUploadAttempts,
        maximumDownloadAttemptsPerRange,
        rangeBytes,
        endpoint,
    )

    suspend fun uploadObject(
        credentials: SaveUploadCredentials,
        reservationId: SaveObjectReservationId,
        source: SaveBlobByteSource,
    ): OssSaveUploadResult {
        // If the parser throws an OssTransferException, its code is kept. Any other exception
        // becomes INVALID_CAPABILITY. Cancellation is rethrown so coroutine cancellation is not
        // reported as a transfer failure.
        val capability = try {
            AliyunOssCapabilityParser.upload(credentials, clockMillis(), endpoint)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: OssTransferException) {
            return failedUpload(error, 1)
        } catch (_: Exception) {
            return failedUpload(OssTransferException(OssSaveTransferFailureCode.INVALID_CAPABILITY), 1)
        }
        // The credentials may carry grants for several objects. A reservation with no grant fails
        // without touching the network.
        val grant = capability.grants[reservationId]
            ?: return failedUpload(OssTransferException(OssSaveTransferFailureCode.INVALID_CAPABILITY), 1)
        if (source.sizeBytes != grant.sizeBytes || source.sha256.value != grant.sha256) {
            return failedUpload(OssTransferException(OssSaveTransferFailureCode.SOURCE_CHANGED), 1)
        }
        verifySource(source, grant.sizeBytes, grant.sha256)?.let { return OssSaveUploadResult.Failed(it) }

        // Attempts are counted from 1. Each failure result reports the attempt on which it
        // stopped.
        for (attempt in 1..maximumUploadAttempts) {
            if (clockMillis() >= capability.expiresAtEpochMillis) {
                // The capability has already expired, so the current attempt was never sent.
                // Reporting attempt - 1, clamped to at least 1, counts only requests made. For
                // example, expiry seen before attempt 3 reports 2.
                return failedUpload(OssTransferException(OssSaveTransferFailureCode.EXPIRED_CAPABILITY), maxOf(1, attempt - 1))
            }
            try {
                val response = transport.put(
                    OssPutRequest(
                        uri = grant.uri,
                        headers = grant.headers,
                        expectedSizeBytes = grant.sizeBytes,
                        source = source,
                    ),
                )

                // The response reports the byte count and digest of what was actually sent. If
                // either differs from the grant, the source changed during the PUT. The object may
                // already be written remotely, so the failure is marked as a possible remote
                // mutation.
                if (response.requestBytes != grant.sizeBytes || response.requestSha256 != grant.sha256) {
                    return failedUpload(
                        OssTransferException(
                            code = OssSaveTransferFailureCode.SOURCE_CHANGED,
                            remoteMutationMayHaveOccurred = true,
                        ),
                        attempt,
                    )
                }
                if (response.redirected) {
                    return failedUpload(OssTransferException(OssSaveTransferFailureCode.REDIRECT_REJECTED), attempt)
                }
                // Only 200 counts as success. 408, 429 and 5xx go straight to the next attempt
                // while attempts remain. Any other status, or a retryable one on the last attempt,
                // is returned as HTTP_ERROR carrying the status.
                if (response.status != 200) {
                    val retryable = response.status in 500..599 || response.status == 408 || response.status == 429
                    if (retryable && attempt < maximumUploadAttempts) continue
                    return failedUpload(
                        OssTransferException(
                            code = OssSaveTransferFailureCode.HTTP_ERROR,
                            httpStatus = response.status,
                            retryable = retryable,
                        ),
                        attempt,
                    )
                }
                // singleHeader throws INVALID_RESPONSE when the header is missing or repeated.
                // That exception is caught below and returned without a retry, even though the
                // status was 200.
                val versionId = singleHeader(response, "x-oss-version-id")
                // The ETag is only validated; the version id becomes the staging claim.
                requireOpaque(singleHeader(response, "etag"), maximumLength = 512)
                // The version id must be non-blank, at most 255 characters, and not the literal
                // text null.
                val claim = FinalizeSaveObjectClaim(
                    reservationId = reservationId,
                    stagingVersionId = OpaqueStagingVersionId(
                        requireOpaque(versionId, maximumLength = 255, rejectNullLiteral = true),
                    ),
                )
                return OssSaveUploadResult.Uploaded(claim, attempt)
            } catch (error: CancellationException) {
                throw error
            } catch (error: OssTransportException) {
                // This code is used only after the retries are exhausted. Earlier transport
                // failures just move on to the next attempt.
                val code = if (error.remoteMutationMayHaveOccurred) {
                    OssSaveTransferFailureCode.REMOTE_STATE_UNCERTAIN
                } else {
                    OssSaveTransferFailureCode.TRANSPORT_FAILED
                }
                if (attempt < maximumUploadAttempts && clockMillis() < capability.expiresAtEpochMillis) {
                    continue
                }
                // On the final attempt an expired capability is reported in preference to the
                // transport error. The remote-mutation flag from the transport is still kept.
                if (clockMillis() >= capability.expiresAtEpochMillis) {
                    return failedUpload(
                        OssTransferException(
                            code = OssSaveTransferFailureCode.EXPIRED_CAPABILITY,
                            remoteMutationMayHaveOccurred = error.remoteMutationMayHaveOccurred,
                        ),
                        attempt,
                    )
                }
                return failedUpload(
                    OssTransferException(
                        code = code,
                        retryable = true,
                        remoteMutationMayHaveOccurred = error.remoteMutationMayHaveOccurred,
                    ),
                    attempt,
                )
            } catch (error: OssTransferException) {
                return failedUpload(error, attempt)
            } catch (_: Exception) {
                // Any unexpected exception after the request may have been sent is treated as
                // uncertain remote state, and it is marked retryable.
                return failedUpload(
                    OssTransferException(
                        code = OssSaveTransferFailureCode.REMOTE_STATE_UNCERTAIN,
                        retryable = true,
                        remoteMutationMayHaveOccurred = true,
                    ),
                    attempt,
                )
            }
        }
        // This follows the loop; every attempt inside it either returns or continues.
        return failedUpload(OssTransferException(OssSaveTransferFailureCode.TRANSPORT_FAILED, retryable = true), 1)
    }

    /**
     * Uploads each allowed object in order and stops at the first failure.
     */
    suspend fun uploadAll(
        credentials: SaveUploadCredentials,
        sources: Map<SaveObjectReservationId, SaveBlobByteSource>,
    ): OssSaveUploadBatchResult {
        // Upload order follows the credentials' allowedObjects list, not the iteration order of
        // the map.
        val orderedIds = credentials.allowedObjects.map { it.reservationId }
        // The sources must cover exactly the allowed reservation ids, with none missing and none
        // extra. Duplicate ids in allowedObjects collapse in the set. On mismatch, the first
        // allowed id that has no source is named; if none is missing, the first allowed id is
        // named.
        if (sources.keys != orderedIds.toSet()) {
            val failedId = orderedIds.firstOrNull { it !in sources } ?: orderedIds.first()
            return OssSaveUploadBatchResult.Partial(
                completedClaims = emptyList(),
                failedReservationId = failedId,
                failure = OssSaveTransferFailure(
                    OssSaveTransferFailureCode.INVALID_CAPABILITY,
                    false,
                    1,
                ),
            )
        }
        // Claims are collected in upload order. On a failure, the claims finished so far are
        // returned together with the failing id, so the caller knows which objects already exist
        // remotely.
        val completed = mutableListOf<FinalizeSaveObjectClaim>()
        for (id in orderedIds) {
            val source = sources.getValue(id)
            // Each call parses the credentials again and re-checks expiry, so a long batch can
            // fail partway through with EXPIRED_CAPABILITY.
            when (val result = uploadObject(credentials, id, source)) {
                is OssSaveUploadResult.Uploaded -> completed += result.claim
                is OssSaveUploadResult.Failed -> return OssSaveUploadBatchResult.Partial(
                    completedClaims = completed.toList(),
                    failedReservationId = id,
                    failure = result.failure,
                )
            }
        }
        return OssSaveUploadBatchResult.Uploaded(completed.toList())
    }

    // Parses the download grant, fetches the object range by range with retries, verifies the
    // integrity digest and reports failures together with the bytes that can be resumed.
    suspend fun downloadObject(
        ticket: SaveDownloadTicket,
        remoteObject: SaveDownloadObject,
        target: OssResumableDownloadTarget,
    ): OssSaveDownloadResult {
        val grant = try {
            AliyunOssCapabilityParser.download(ticket, remoteObject, clockMillis(), endpoint)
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
        // If the target's size cannot be read, nothing on disk can be trusted for a resume, so the
        // resumable byte count is 0.
        val originalSize = try {
            target.sizeBytes()
        } catch (_: Exception) {
            return failedDownload(
                OssTransferException(OssSaveTransferFailureCode.LOCAL_IO, retryable = true),
                attempts = 1,
                resumableBytes = 0L,
            )
        }
        try {
            var offset = originalSize
            // A negative size is thrown as LOCAL_IO. The outer catch then reports safeSize(target)
            // as the resumable bytes.
            if (offset < 0L) fail(OssSaveTransferFailureCode.LOCAL_IO)
            // A local file longer than the remote object cannot be resumed.
            if (offset > grant.sizeBytes) {
                target.truncate(0L)
                target.flush()
                offset = 0L
            }
            // A zero-length object cannot be fetched with a byte range, so it takes a separate
            // path. Negative sizes have already failed, so the coerceAtMost(0L) here always yields
            // 0.
            if (grant.sizeBytes == 0L) return downloadEmpty(grant, target, originalSize.coerceAtMost(0L))
            while (offset < grant.sizeBytes) {
                // The range end is inclusive. For a 10 MiB object with 4 MiB ranges, offset 0
                // gives end 4194303 and expected 4194304. Offset 8388608 gives end 10485759 and
                // expected 2097152.
                val end = minOf(grant.sizeBytes - 1L, offset + rangeBytes - 1L)
                val expected = Math.toIntExact(end - offset + 1L)
                var response: OssHttpResponse? = null
                var lastFailure: OssTransferException? = null
                // The attempt counter starts again for every range. Up to
                // maximumDownloadAttemptsPerRange requests can therefore be made for each range.
                for (attempt in 1..maximumDownloadAttemptsPerRange) {
                    if (clockMillis() >= grant.expiresAtEpochMillis) {
                        return failedDownload(
                            OssTransferException(OssSaveTransferFailureCode.EXPIRED_CAPABILITY),
                            max(1, attempt - 1),
                            offset,
                        )
                    }
                    try {
                        // The Range header uses inclusive bounds, matching the Content-Range that
                        // validateRangeResponse expects.
                        val rangeHeaders = grant.headers + ("range" to "bytes=$offset-$end")
                        response = transport.get(OssGetRequest(grant.uri, rangeHeaders, expected))
                        if (response.redirected) {
                            return failedDownload(
                                OssTransferException(OssSaveTransferFailureCode.REDIRECT_REJECTED),
                                attempt,
                                offset,
                            )
                        }
                        // A ranged request must be answered with 206. A 200 carrying the full body
                        // is not accepted, even when the range covers the whole object.
                        if (response.status != 206) {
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
                        // A failed validation throws OssTransferException, which the catch below
                        // returns at once without retrying that range.
                        validateRangeResponse(response, grant, offset, end, expected)
                        lastFailure = null
                        break
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (_: OssTransportException) {
                        // The failure is recorded so that the check after the loop has a cause to
                        // report if no validated body was obtained.
                        lastFailure = OssTransferException(
                            OssSaveTransferFailureCode.TRANSPORT_FAILED,
                            retryable = true,
                        )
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
                // A body is used only when the attempt loop ended through the break after
                // validation. Otherwise the last recorded failure is reported.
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
                    // Each range is flushed, then the target's size must equal exactly offset plus
                    // the bytes written. A short write or extra trailing data fails as LOCAL_IO.
                    target.write(offset, bytes, 0, bytes.size)
                    target.flush()
                    if (target.sizeBytes() != nextOffset) fail(OssSaveTransferFailureCode.LOCAL_IO)
                } catch (failure: CancellationException) {
                    // If cancelled mid-write, the target is rolled back to the start of this range
                    // before the cancellation is rethrown. rollbackRange runs in NonCancellable
                    // context so that the rollback itself can finish.
                    rollbackRange(target, offset)
                    throw failure
                } catch (_: Exception) {
                    // When rollback reports success, a later resume can start at this range's
                    // offset. Otherwise the whole file is treated as unusable and 0 bytes are
                    // reported as resumable.
                    val safeOffset = if (rollbackRange(target, offset)) offset else 0L
                    return failedDownload(
                        OssTransferException(OssSaveTransferFailureCode.LOCAL_IO, retryable = true),
                        attempts = 1,
                        resumableBytes = safeOffset,
                    )
                }
                offset = nextOffset
            }
            // The digest covers the entire file, including bytes kept from an earlier resumed run.
            // Stale or corrupt prefixes are therefore caught here.
            val actualDigest = verifyTarget(target, grant.sizeBytes)
            if (actualDigest == grant.sha256) {
                return OssSaveDownloadResult.Verified(
                    grant.sizeBytes,
                    Sha256Digest.parse(grant.sha256),
                    if (originalSize > grant.sizeBytes) 0L else originalSize.coerceAtLeast(0L),
                )
            }
            // On a digest mismatch the file is cleared, so a retry starts from zero instead of
            // resuming corrupt data.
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
            return failedDownload(failure, attempts = 1, resumableBytes = safeSize(target))
        } catch (_: Exception) {
            return failedDownload(
                OssTransferException(OssSaveTransferFailureCode.LOCAL_IO, retryable = true),
                attempts = 1,
                resumableBytes = safeSize(target),
            )
        }
    }

    /**
     * The empty-object request carries no Range header. Success requires a 200 with an empty body
     * and a content-length of exactly 0.
     */
    private suspend fun downloadEmpty(
        grant: ParsedDownloadGrant,
        target: OssResumableDownloadTarget,
        initialResumeOffsetBytes: Long,
    ): OssSaveDownloadResult {
        for (attempt in 1..maximumDownloadAttemptsPerRange) {
            if (clockMillis() >= grant.expiresAtEpochMillis) {
                return failedDownload(
                    OssTransferException(OssSaveTransferFailureCode.EXPIRED_CAPABILITY),
                    attempts = max(1, attempt - 1),
                    resumableBytes = safeSize(target),
                )
            }
            try {
                // Any redirect, and any status other than 200 or a retryable one, ends the
                // download at once with 0 resumable bytes.
                val response = transport.get(OssGetRequest(grant.uri, grant.headers, 1))
                if (response.redirected) {
                    return failedDownload(OssTransferException(OssSaveTransferFailureCode.REDIRECT_REJECTED), attempt, 0L)
                }
                when (response.status) {
                    200 -> {
                        requireFixedIdentity(response, grant)
                        if (
                            response.body.size != 0 ||
                            singleHeader(response, "content-length") != "0"
                        ) {
                            fail(OssSaveTransferFailureCode.RANGE_MISMATCH)
                        }
                        // The local file is truncated before the grant's digest is compared with
                        // the empty-content digest. The target is therefore emptied even when that
                        // comparison then fails.
                        target.truncate(0)
                        target.flush()
                        if (grant.sha256 != Sha256Digest.EMPTY_CONTENT.value) {
                            fail(OssSaveTransferFailureCode.INTEGRITY_MISMATCH)
                        }
                        return OssSaveDownloadResult.Verified(
                            sizeBytes = 0L,
                            sha256 = Sha256Digest.EMPTY_CONTENT,
                            resumedFromBytes = initialResumeOffsetBytes,
                        )
                    }
                    // For retryable statuses the loop continues while attempts remain. On the last
                    // attempt the code falls through to the HTTP_ERROR return below.
                    408, 429, in 500..599 -> {
                        if (attempt < maximumDownloadAttemptsPerRange) continue
                    }
                }
                return failedDownload(
                    OssTransferException(
                        OssSaveTransferFailureCode.HTTP_ERROR,
                        retryable = response.status in 500..599 || response.status == 408 || response.status == 429,
                        httpStatus = response.status,
                    ),
                    attempts = attempt,
                    resumableBytes = 0L,
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: OssTransportException) {
                if (attempt < maximumDownloadAttemptsPerRange && clockMillis() < grant.expiresAtEpochMillis) continue
                if (clockMillis() >= grant.expiresAtEpochMillis) {
                    return failedDownload(OssTransferException(OssSaveTransferFailureCode.EXPIRED_CAPABILITY), attempt, 0L)
                }
                return failedDownload(OssTransferException(OssSaveTransferFailureCode.TRANSPORT_FAILED, retryable = true), attempt, 0L)
            } catch (cause: OssTransferException) {
                return failedDownload(cause, attempt, 0L)
            } catch (_: Exception) {
                // Other exceptions, such as a failure of truncate or flush, are reported as local
                // I/O errors.
                return failedDownload(OssTransferException(OssSaveTransferFailureCode.LOCAL_IO, retryable = true), attempt, 0L)
            }
        }
        return failedDownload(
            OssTransferException(OssSaveTransferFailureCode.TRANSPORT_FAILED, retryable = true),
            maximumDownloadAttemptsPerRange,
            0L,
        )
    }

    private fun validateRangeResponse(
        response: OssHttpResponse,
        grant: ParsedDownloadGrant,
        start: Long,
        end: Long,
        expectedBytes: Int,
    ) {
        requireFixedIdentity(response, grant)
        // The expected header uses the total object size from the grant. For example, range
        // 0-4194303 of a 10485760-byte object must answer bytes 0-4194303/10485760 with
        // content-length 4194304.
        val expectedRange = "bytes $start-$end/${grant.sizeBytes}"
        if (singleHeader(response, "content-range") != expectedRange ||
            singleHeader(response, "content-length") != expectedBytes.toString() ||
            response.body.size != expectedBytes
        ) {
            fail(OssSaveTransferFailureCode.RANGE_MISMATCH)
        }
    }

    /**
     * Each range must come from the same object version and ETag named in the grant. This stops a
     * file from being assembled out of ranges of different object versions.
     */
    private fun requireFixedIdentity(response: OssHttpResponse, grant: ParsedDownloadGrant) {
        if (singleHeader(response, "x-oss-version-id") != grant.versionId ||
            !sameETag(singleHeader(response, "etag"), grant.eTag)
        ) fail(OssSaveTransferFailureCode.RANGE_MISMATCH)
    }

    /**
     * The source is read in 64 KiB chunks up to exactly expectedBytes. For 150000 bytes the
     * requested chunk sizes are 65536, 65536 and 18928. Each read must return between 1 and the
     * requested count.
     */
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
                if (read <= 0 || read > requested) return OssSaveTransferFailure(OssSaveTransferFailureCode.SOURCE_CHANGED, false, 1)
                digest.update(buffer, 0, read)
                position += read
            }
            // One more read at the end must return 0, proving the source is no longer than the
            // grant. Only then is the hex digest compared with the expected value.
            if (source.read(position, buffer, 0, 1) != 0 ||
                digest.digest().toHex() != expectedSha256Hex
            ) OssSaveTransferFailure(OssSaveTransferFailureCode.SOURCE_CHANGED, false, 1)
            else null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Read errors are reported as retryable LOCAL_IO, unlike content mismatches, which are
            // SOURCE_CHANGED and not retryable.
            OssSaveTransferFailure(OssSaveTransferFailureCode.LOCAL_IO, true, 1)
        }
    }

    /**
     * This works like verifySource but throws LOCAL_IO instead of returning a failure. It also
     * first checks that the reported file size equals the object size.
     */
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
        if (target.read(position, buffer, 0, 1) != 0) fail(OssSaveTransferFailureCode.LOCAL_IO)
        return digest.digest().toHex()
    }

    /**
     * This is used only to report resumable bytes. Errors and negative sizes count as 0.
     */
    private suspend fun safeSize(target: OssResumableDownloadTarget): Long =
        try {
            target.sizeBytes().coerceAtLeast(0L)
        } catch (_: Exception) {
            0L
        }

    private suspend fun rollbackRange(target: OssResumableDownloadTarget, safeSizeBytes: Long): Boolean =
        withContext(NonCancellable) { dev.obnofen.data.saveoss.rollbackRange(target, safeSizeBytes) }

    /**
     * Header names match case-insensitively. There must be exactly one matching entry, holding
     * exactly one value, or the response is INVALID_RESPONSE.
     */
    private fun singleHeader(response: OssHttpResponse, name: String): String {
        val values = response.headers.entries.filter { it.key.equals(name, ignoreCase = true) }
        if (values.size != 1 || values.single().value.size != 1) fail(OssSaveTransferFailureCode.INVALID_RESPONSE)
        return requireOpaque(values.single().value.single(), maximumLength = HttpHeaderLimit)
    }

    private fun requireOpaque(value: String, maximumLength: Int, rejectNullLiteral: Boolean = false): String {
        // A value is rejected if it is blank, longer than the limit, contains CR, LF or NUL, or,
        // when asked, equals null ignoring case.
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
        // The raw value is checked before quotes are stripped. A value that is only a single quote
        // character has length 1 and is kept unchanged.
        var result = requireOpaque(value, maximumLength = 512)
        if (result.length >= 2 && result.startsWith('"') && result.endsWith('"')) result = result.substring(1, result.length - 1)
        return result
    }

    private fun failedUpload(error: OssTransferException, attempts: Int): OssSaveUploadResult.Failed =
        OssSaveUploadResult.Failed(failure(error, attempts))

    /**
     * Resumable bytes are clamped to at least 0 on every download failure path.
     */
    private fun failedDownload(error: OssTransferException, attempts: Int, resumableBytes: Long): OssSaveDownloadResult.Failed =
        OssSaveDownloadResult.Failed(failure(error, attempts), resumableBytes = resumableBytes.coerceAtLeast(0L))

    /**
     * The code, retryable flag, HTTP status and remote-mutation flag are copied from the
     * exception. The attempt count is supplied by the caller.
     */
    private fun failure(error: OssTransferException, attempts: Int): OssSaveTransferFailure =
        OssSaveTransferFailure(
            code = error.code,
            retryable = error.retryable,
            attempts = attempts,
            httpStatus = error.httpStatus,
            remoteMutationMayHaveOccurred = error.remoteMutationMayHaveOccurred,
        )

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits. For example, -1
     * becomes ff and 10 becomes 0a.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> (byte.toInt() and 0xff).toString(16).padStart(2, '0') }

    /**
     * Throws an exception with only a code. The enclosing try blocks turn it into a failure
     * result.
     */
    private fun fail(code: OssSaveTransferFailureCode): Nothing =
        throw OssTransferException(code)

    companion object {
        // This is the length cap for header values read through singleHeader.
        private const val HttpHeaderLimit = 4096
    }
}
