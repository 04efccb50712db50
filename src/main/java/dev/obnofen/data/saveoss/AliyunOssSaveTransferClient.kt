package dev.obnofen.data.saveoss

import dev.obnofen.core.backup.save.SaveBlobByteSource
import dev.obnofen.data.saveclient.FinalizeSaveObjectClaim
import dev.obnofen.data.saveclient.OpaqueStagingVersionId
import dev.obnofen.data.saveclient.SaveObjectReservationId
import dev.obnofen.data.saveclient.SaveUploadCredentials
import java.util.concurrent.CancellationException

class AliyunOssSaveTransferClient(
    private val transport: OssTransport,
    private val clockMillis: () -> Long,
    private val maximumUploadAttempts: Int,
    private val maximumDownloadAttemptsPerRange: Int,
    private val rangeBytes: Int,
) {
    init {
        require(maximumUploadAttempts in 1..5)
        require(maximumDownloadAttemptsPerRange in 1..5)
        require(rangeBytes in 64 * 1024..4 * 1024 * 1024)
    }

    constructor(
        maximumUploadAttempts: Int = 3,
        maximumDownloadAttemptsPerRange: Int = 3,
        rangeBytes: Int = 4 * 1024 * 1024,
        connectTimeoutMillis: Int = 10_000,
        readTimeoutMillis: Int = 60_000,
    ) : this(
        HttpUrlConnectionOssTransport(connectTimeoutMillis, readTimeoutMillis),
        System::currentTimeMillis,
        maximumUploadAttempts,
        maximumDownloadAttemptsPerRange,
        rangeBytes,
    )

    companion object

    suspend fun uploadObject(
        credentials: SaveUploadCredentials,
        reservationId: SaveObjectReservationId,
        source: SaveBlobByteSource,
    ): OssSaveUploadResult {
        // Cancellation is rethrown so the coroutine still stops. Any other parse error is reported
        // as INVALID_CAPABILITY, counted as one attempt.
        val capability = try {
            AliyunOssCapabilityParser.upload(credentials, clockMillis())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: OssTransferException) {
            return failedUpload(error, 1)
        } catch (_: Exception) {
            return failedUpload(OssTransferException(OssSaveTransferFailureCode.INVALID_CAPABILITY), 1)
        }
        val grant = capability.grants[reservationId]
            ?: return failedUpload(OssTransferException(OssSaveTransferFailureCode.INVALID_CAPABILITY), 1)
        // The size and digest that the source declares must match the grant before verifySource
        // checks the source itself.
        if (source.sizeBytes != grant.sizeBytes || source.sha256.value != grant.sha256) {
            return failedUpload(OssTransferException(OssSaveTransferFailureCode.SOURCE_CHANGED), 1)
        }
        verifySource(source, grant.sizeBytes, grant.sha256)?.let { return OssSaveUploadResult.Failed(it) }

        for (attempt in 1..maximumUploadAttempts) {
            if (clockMillis() >= capability.expiresAtEpochMillis) {
                // The expiry is checked before this attempt sends anything, so only the earlier
                // attempts are counted. The count never drops below 1, so expiry before the first
                // attempt still reports 1.
                return failedUpload(OssTransferException(OssSaveTransferFailureCode.EXPIRED_CAPABILITY), maxOf(1, attempt - 1))
            }
            try {
                val response = transport.put(
                    OssPutRequest(
                        uri = grant.uri,
                        headers = grant.headers,
                        sizeBytes = grant.sizeBytes,
                        source = source,
                    ),
                )

                // The bytes were already sent, so a mismatch means the object may have been
                // written with other content. It is reported and never retried.
                if (response.requestBytes != grant.sizeBytes || response.requestSha256 != grant.sha256) {
                    return failedUpload(
                        OssTransferException(
                            code = OssSaveTransferFailureCode.SOURCE_CHANGED,
                            remoteMutationMayHaveOccurred = true,
                        ),
                        attempt,
                    )
                }
                // A redirected upload is refused outright and not retried.
                if (response.redirected) {
                    return failedUpload(OssTransferException(OssSaveTransferFailureCode.REDIRECT_REJECTED), attempt)
                }
                if (response.status != 200) {
                    // Only 5xx, 408 and 429 are retried, and only while attempts remain. On the
                    // last attempt the failure keeps its retryable flag for the caller.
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
                // The version id must be present. It is the value handed on as the staging claim.
                val versionId = response.singleHeader("x-oss-version-id")
                // The ETag is only validated; the version id becomes the staging claim.
                response.singleHeader("etag").requireOpaque(maximumLength = 512)
                val claim = FinalizeSaveObjectClaim(
                    reservationId = reservationId,
                    stagingVersionId = OpaqueStagingVersionId(
                        versionId.requireOpaque(maximumLength = 255, rejectNullLiteral = true),
                    ),
                )
                return OssSaveUploadResult.Uploaded(claim, attempt)
            } catch (error: CancellationException) {
                throw error
            } catch (error: OssTransportException) {
                val code = if (error.remoteMutationMayHaveOccurred) {
                    OssSaveTransferFailureCode.REMOTE_STATE_UNCERTAIN
                } else {
                    OssSaveTransferFailureCode.TRANSPORT_FAILED
                }
                // A transport failure is retried only while attempts remain and the capability has
                // not expired.
                if (attempt < maximumUploadAttempts && clockMillis() < capability.expiresAtEpochMillis) {
                    continue
                }
                // Expiry takes precedence over the transport code but keeps its remote-mutation
                // flag.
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
                // An unexpected error after the request began could mean the object was written.
                // It is treated as uncertain remote state.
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
        return failedUpload(OssTransferException(OssSaveTransferFailureCode.TRANSPORT_FAILED, retryable = true), 1)
    }

}
