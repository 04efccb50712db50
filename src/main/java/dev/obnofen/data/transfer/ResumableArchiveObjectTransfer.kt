/*
 * Supports resumable archive transfers: it checks saved checkpoints against new requests, splits
 * and hashes upload sources into provider parts, and derives part and range limits from provider
 * capabilities. It also verifies uploaded objects by reading them back in full. Readback
 * verification chooses between hashing the stored bytes directly and decoding compressed objects
 * to check their plain digest and size. After either path succeeds, the provider is queried again
 * so the object it reports still matches the one that was read. The caller must already be inside
 * a coroutine with a Job, because readback streams are tied to that parent job.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.archive.ArchiveCompression
import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.provider.ArchiveByteSource
import dev.obnofen.core.backup.provider.ArchivePartDescriptor
import dev.obnofen.core.backup.provider.ArchiveProviderCapability
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderChecksum
import dev.obnofen.core.backup.provider.ProviderChecksumAlgorithm
import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.RemoteArchiveObject
import dev.obnofen.core.backup.provider.RemoteArchiveQuery
import dev.obnofen.core.backup.provider.RemoteArchiveQueryResult
import dev.obnofen.core.backup.provider.RemoteSha256Evidence
import dev.obnofen.core.backup.provider.StreamingGameArchiveProviderPort
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * An upload checkpoint is reusable only if every identity field matches the request. The unit size
 * must also equal the size currently expected, so a change in provider part limits invalidates
 * older checkpoints.
 */
internal fun ArchiveObjectTransferCheckpoint.matches(
    request: ResumableArchiveUploadRequest,
    expectedUnitBytes: Long,
): Boolean =
    direction == ArchiveObjectTransferDirection.UPLOAD &&
        providerId == request.scope.providerId &&
        scope == request.scope &&
        context == request.context &&
        localBindingId == request.localBindingId &&
        objectKey == request.objectKey &&
        sizeBytes == request.source.sizeBytes &&
        sha256 == request.source.sha256 &&
        unitBytes == expectedUnitBytes

/**
 * The download variant binds the checkpoint to the target's staging identity in place of a local
 * binding id. It also uses the caller's expected digest instead of the source's digest.
 */
internal fun ArchiveObjectTransferCheckpoint.matches(
    request: ResumableArchiveDownloadRequest,
    expectedUnitBytes: Long,
): Boolean =
    direction == ArchiveObjectTransferDirection.DOWNLOAD &&
        providerId == request.scope.providerId &&
        scope == request.scope &&
        context == request.context &&
        localBindingId == request.target.stagingIdentity &&
        objectKey == request.remoteObject.objectKey &&
        sizeBytes == request.remoteObject.sizeBytes &&
        sha256 == request.expectedSha256 &&
        unitBytes == expectedUnitBytes

/**
 * Returns part descriptors covering the whole source in order, or null when the source cannot be
 * split within the limits or its bytes do not match its declared size and digest.
 */
internal suspend fun preflightParts(
    source: ArchiveByteSource,
    limits: UploadLimits,
    bufferBytes: Int,
): List<ArchivePartDescriptor>? {
    // Descriptors that were computed earlier are reused only when they were cut at the same part
    // size as the current limits. Otherwise the source is read and hashed again.
    if (source is PreflightedArchiveByteSource && source.partBytes == limits.partBytes) {
        // Each descriptor is copied with a fresh checksum map from toMap(), so the returned list
        // does not share map instances with the source's descriptors.
        val parts = source.parts.map { it.copy(providerChecksums = it.providerChecksums.toMap()) }
        // This is ceiling division. For example, 10 bytes with 4-byte parts gives (9 / 4) + 1 = 3.
        // For a 0-byte source, -1 / 4 truncates to 0, so one part is expected.
        val expectedPartCount = ((source.sizeBytes - 1) / limits.partBytes) + 1
        if (
            parts.size.toLong() != expectedPartCount ||
            parts.size > limits.partCount ||
            parts.indices.any { index ->
                val part = parts[index]
                // Every part is full size except the remainder at the end. With 10 bytes and
                // 4-byte parts, index 2 expects min(4, 10 - 8) = 2.
                val expectedSize = minOf(limits.partBytes, source.sizeBytes - index * limits.partBytes)
                // Parts must be numbered from zero without gaps, and each must carry every
                // checksum the provider requires.
                part.partNumber != index ||
                    part.sizeBytes != expectedSize ||
                    !part.providerChecksums.keys.containsAll(limits.checksums)
            }
        ) return null
        return parts
    }
    // The whole-object digest is fed alongside each part's digests, so a single pass over the
    // source yields both.
    val whole = MessageDigest.getInstance("SHA-256")
    val parts = mutableListOf<ArchivePartDescriptor>()
    var offset = 0L
    while (offset < source.sizeBytes) {
        val remaining = source.sizeBytes - offset
        val length = minOf(limits.partBytes, remaining)
        // A non-final part always has length equal to partBytes, so this rejects only limits whose
        // part size is below the provider minimum.
        val wouldCreateUndersizedNonFinalPart =
            offset + length < source.sizeBytes && length < limits.minimumPartBytes
        if (wouldCreateUndersizedNonFinalPart) return null
        val sha256 = MessageDigest.getInstance("SHA-256")
        val providerDigests = limits.checksums.associateWith {
            MessageDigest.getInstance(it.jcaName())
        }
        // A fresh buffer is allocated for each part.
        val buffer = ByteArray(bufferBytes)
        var copied = 0L
        while (copied < length) {
            val wanted = minOf(buffer.size.toLong(), length - copied).toInt()
            // Reads use absolute offsets. A read returning zero, a negative count or more than was
            // asked for means the source is shorter than declared or is misbehaving, so preflight
            // gives up.
            val read = source.read(offset + copied, buffer, 0, wanted)
            if (read < 1 || read > wanted) return null
            sha256.update(buffer, 0, read)
            whole.update(buffer, 0, read)
            providerDigests.values.forEach { it.update(buffer, 0, read) }
            copied += read
        }
        // Numbering by the current list size yields zero-based part numbers in offset order.
        parts += ArchivePartDescriptor(
            partNumber = parts.size,
            sizeBytes = length,
            sha256 = Sha256Digest.parse(sha256.digest().toLowerHex()),
            providerChecksums = providerDigests.mapValues { (algorithm, digest) ->
                ProviderChecksum(algorithm, digest.digest().toLowerHex())
            },
        )
        offset += length
    }
    // The source must end exactly at its declared size.
    if (source.read(source.sizeBytes, ByteArray(1), 0, 1) != 0) return null
    // The parts are returned only if the bytes that were read hash to the digest the source
    // declares.
    val digest = Sha256Digest.parse(whole.digest().toLowerHex())
    return parts.takeIf { digest == source.sha256 }
}

/**
 * Multipart upload needs all six capabilities and all four numeric maxima; any missing one returns
 * null through the elvis returns. The largest allowed part size is used as the part size.
 */
internal fun uploadLimits(provider: GameArchiveProviderPort): UploadLimits? {
    val capabilities = provider.capabilities
    val requiredCapabilities = setOf(
        ArchiveProviderCapability.MULTIPART_PRECREATE,
        ArchiveProviderCapability.MULTIPART_UPLOAD,
        ArchiveProviderCapability.MULTIPART_SESSION_CHECKPOINT,
        ArchiveProviderCapability.MULTIPART_COMMIT,
        ArchiveProviderCapability.REMOTE_QUERY,
        ArchiveProviderCapability.RANGE_DOWNLOAD,
    )
    if (requiredCapabilities.any { !capabilities.supports(it) }) return null
    return UploadLimits(
        minimumPartBytes = capabilities.minimumPartBytes ?: return null,
        partBytes = capabilities.maximumPartBytes ?: return null,
        partCount = capabilities.maximumPartCount ?: return null,
        rangeBytes = capabilities.maximumRangeBytes ?: return null,
        checksums = capabilities.requiredMultipartChecksums,
    ).takeIf {
        // Rejects limits that would make splitting impossible, such as a zero minimum or a maximum
        // part size below the minimum.
        it.minimumPartBytes > 0L &&
            it.partBytes >= it.minimumPartBytes &&
            it.partCount > 0 &&
            it.rangeBytes > 0L
    }
}

/**
 * Downloads need remote query and range download, plus a positive maximum range size. Otherwise
 * the result is null.
 */
internal fun downloadLimit(provider: GameArchiveProviderPort): Long? {
    val capabilities = provider.capabilities
    if (capabilities.remoteQuery.not() || capabilities.rangeDownload.not()) return null
    return capabilities.maximumRangeBytes?.takeIf { it > 0L }
}

/**
 * Compressed objects are verified by decoding, but only when a decoder exists and the record's
 * stored digest and size agree with what is being verified. A mismatch is an integrity error
 * without any network read. Uncompressed objects, or calls with no record, hash the stored bytes
 * directly.
 */
internal suspend fun verifyRemoteReadback(
    provider: GameArchiveProviderPort,
    context: ProviderRequestContext,
    scope: ProviderArchiveScope,
    remoteObject: RemoteArchiveObject,
    sha256: Sha256Digest,
    rangeBytes: Long,
    archiveObject: ArchiveObject?,
    decoder: ArchiveObjectDecoderPort?,
    maximumWindow: Int,
    readbackSpools: ArchiveReadbackSpoolPort?,
    spoolRequest: ArchiveReadbackSpoolRequest?,
): RemoteVerification =
    if (archiveObject != null && archiveObject.compression != ArchiveCompression.NONE) {
        if (
            decoder != null &&
            archiveObject.storedSha256 == sha256 &&
            archiveObject.storedSizeBytes == remoteObject.sizeBytes
        ) {
            verifyDecodedRemoteReadback(
                provider = provider,
                context = context,
                scope = scope,
                remoteObject = remoteObject,
                record = archiveObject,
                decoder = decoder,
                rangeBytes = rangeBytes,
                maximumWindow = maximumWindow,
                readbackSpools = readbackSpools,
                spoolRequest = spoolRequest,
            )
        } else {
            RemoteVerification.IntegrityError
        }
    } else {
        verifyStoredRemoteReadback(
            provider = provider,
            context = context,
            scope = scope,
            remoteObject = remoteObject,
            sha256 = sha256,
            rangeBytes = rangeBytes,
            maximumWindow = maximumWindow,
            readbackSpools = readbackSpools,
            spoolRequest = spoolRequest,
        )
    }

/**
 * Drains the whole remote object on the IO dispatcher, then compares the stream's digest with the
 * expected one. On a match the provider's view of the object is confirmed, and the object is
 * marked as verified by full readback.
 */
private suspend fun verifyStoredRemoteReadback(
    provider: GameArchiveProviderPort,
    context: ProviderRequestContext,
    scope: ProviderArchiveScope,
    remoteObject: RemoteArchiveObject,
    sha256: Sha256Digest,
    rangeBytes: Long,
    maximumWindow: Int,
    readbackSpools: ArchiveReadbackSpoolPort?,
    spoolRequest: ArchiveReadbackSpoolRequest?,
): RemoteVerification = withContext(Dispatchers.IO) {
    try {
        val actual = openRemoteReadbackStream(
            provider,
            context,
            scope,
            remoteObject,
            sha256,
            rangeBytes,
            maximumWindow,
            readbackSpools,
            spoolRequest,
        ).use { input ->
            val buffer = ByteArray(262_144)
            // Cancellation is checked before every read, so a large readback stops promptly when
            // its coroutine is cancelled.
            do {
                currentCoroutineContext().ensureActive()
            } while (input.read(buffer) >= 0)
            input.sha256()
        }
        if (actual != sha256) return@withContext RemoteVerification.IntegrityError
        // The identity check returns null when the object still matches, which lets the elvis
        // produce the verified result.
        confirmRemoteIdentity(provider, context, scope, remoteObject)
            ?: RemoteVerification.Verified(
                remoteObject.copy(
                    sha256 = actual,
                    sha256Evidence = RemoteSha256Evidence.FULL_READBACK_VERIFIED,
                ),
            )
    } catch (failure: CancellationException) {
        // Cancellation is rethrown before the general Exception handler can turn it into an
        // integrity error.
        throw failure
    } catch (failure: RemoteReadbackProviderException) {
        RemoteVerification.ProviderError(failure.failure)
    } catch (failure: Exception) {
        // Any other failure, including a missing parent job or a stream error not tied to the
        // provider, is treated as an integrity failure.
        RemoteVerification.IntegrityError
    }
}

/**
 * The stream is bound to the caller's Job, and checkNotNull throws if there is none. The spooled
 * streaming reader is used only when the provider supports streaming, a plan can be built, and
 * both a spool port and a spool request were given. Otherwise the range-based stream is used.
 */
private suspend fun openRemoteReadbackStream(
    provider: GameArchiveProviderPort,
    context: ProviderRequestContext,
    scope: ProviderArchiveScope,
    remoteObject: RemoteArchiveObject,
    sha256: Sha256Digest,
    rangeBytes: Long,
    maximumWindow: Int,
    readbackSpools: ArchiveReadbackSpoolPort?,
    spoolRequest: ArchiveReadbackSpoolRequest?,
): VerifiedRemoteArchiveInputStream {
    val parent = checkNotNull(currentCoroutineContext()[Job]) {
        "Readback has no parent job"
    }
    val streamingPort = provider as? StreamingGameArchiveProviderPort
    val streamingPlan = streamingPort?.let {
        ArchiveStreamingDownloadPlan.create(it.streamingRangeLimits, 1L)
    }
    if (streamingPort == null || streamingPlan == null || readbackSpools == null || spoolRequest == null) {
        return RemoteArchiveInputStream(
            provider,
            context,
            scope,
            remoteObject,
            sha256,
            rangeBytes,
            parent,
            maximumWindow,
        )
    }
    // Once the spool is opened, it belongs to the stream. If the constructor throws, the spool is
    // closed here, because no caller could close it otherwise.
    val spool = readbackSpools.open(spoolRequest)
    try {
        return StreamingRemoteArchiveInputStream(
            streamingPort,
            context,
            scope,
            remoteObject,
            sha256,
            parent,
            spool,
            streamingPlan,
        )
    } catch (failure: Throwable) {
        // NonCancellable lets the cleanup suspend and finish even when the failure is itself a
        // cancellation. Any cleanup error is kept as suppressed on the original failure.
        withContext(NonCancellable) {
            try {
                spool.close()
            } catch (cleanup: Throwable) {
                failure.addSuppressed(cleanup)
            }
        }
        throw failure
    }
}

/**
 * Reads the stored object through the decoder while the stored stream hashes the compressed bytes.
 * The result is accepted only if the decoded size, the decoded digest and the stored digest all
 * match the archive record.
 */
private suspend fun verifyDecodedRemoteReadback(
    provider: GameArchiveProviderPort,
    context: ProviderRequestContext,
    scope: ProviderArchiveScope,
    remoteObject: RemoteArchiveObject,
    record: ArchiveObject,
    decoder: ArchiveObjectDecoderPort,
    rangeBytes: Long,
    maximumWindow: Int,
    readbackSpools: ArchiveReadbackSpoolPort?,
    spoolRequest: ArchiveReadbackSpoolRequest?,
): RemoteVerification = withContext(Dispatchers.IO) {
    try {
        val stored = openRemoteReadbackStream(
            provider = provider,
            context = context,
            scope = scope,
            remoteObject = remoteObject,
            sha256 = record.storedSha256,
            rangeBytes = rangeBytes,
            maximumWindow = maximumWindow,
            readbackSpools = readbackSpools,
            spoolRequest = spoolRequest,
        )
        try {
            val plainDigest = MessageDigest.getInstance("SHA-256")
            var plainSize = 0L
            // Feeds the decoder without letting it close the stored stream, which is drained and closed here.
            val decoderSource = object : InputStream() {
                override fun read(): Int = stored.read()

                override fun read(b: ByteArray, off: Int, len: Int): Int = stored.read(b, off, len)

                override fun close() {
                }
            }
            // The decoder's use block closes only the decoded stream. The stored stream is closed
            // in the finally block below.
            decoder.openDecoded(record.compression, decoderSource).use { decoded ->
                val buffer = ByteArray(262_144)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = decoded.read(buffer)
                    if (read < 0) {
                        // Drain the stored stream so its digest covers the whole object.
                        while (stored.read(buffer) >= 0) {
                        }
                        break
                    }
                    if (read != 0) {
                        // addExact throws on overflow, and that exception ends up as an integrity
                        // error through the catch below.
                        plainSize = Math.addExact(plainSize, read.toLong())
                        // Stops as soon as the decoded output exceeds the recorded plain size,
                        // instead of decoding an oversized stream to the end. The finally block
                        // still closes the stored stream.
                        if (plainSize > record.plainSizeBytes) {
                            return@withContext RemoteVerification.IntegrityError
                        }
                        plainDigest.update(buffer, 0, read)
                    }
                }
            }
            // All three checks are needed. For example, a matching plain digest with trailing
            // extra stored bytes would still fail the stored digest check.
            if (
                plainSize == record.plainSizeBytes &&
                Sha256Digest.parse(plainDigest.digest().toLowerHex()) == record.plainSha256 &&
                stored.sha256() == record.storedSha256
            ) {
                confirmRemoteIdentity(provider, context, scope, remoteObject)
                    ?: RemoteVerification.Verified(
                        remoteObject.copy(
                            sha256 = record.storedSha256,
                            sha256Evidence = RemoteSha256Evidence.FULL_READBACK_VERIFIED,
                        ),
                    )
            } else {
                RemoteVerification.IntegrityError
            }
        } finally {
            stored.close()
        }
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: RemoteReadbackProviderException) {
        RemoteVerification.ProviderError(failure.failure)
    } catch (failure: Exception) {
        RemoteVerification.IntegrityError
    }
}

/**
 * Queries the object again after readback. It returns null when the provider still reports the
 * same object, a provider error when the query fails, and an integrity error when the object is
 * missing or differs.
 */
private suspend fun confirmRemoteIdentity(
    provider: GameArchiveProviderPort,
    context: ProviderRequestContext,
    scope: ProviderArchiveScope,
    expected: RemoteArchiveObject,
): RemoteVerification? =
    when (val query = provider.query(RemoteArchiveQuery(context, expected.objectKey, scope))) {
        is ProviderCallResult.Failure -> RemoteVerification.ProviderError(query.failure)
        is ProviderCallResult.Success -> when (val found = query.value) {
            RemoteArchiveQueryResult.Missing -> RemoteVerification.IntegrityError
            is RemoteArchiveQueryResult.Found ->
                if (!sameProviderObject(expected, found.remoteObject)) {
                    RemoteVerification.IntegrityError
                } else {
                    null
                }
        }
    }

/**
 * Re-reads the download target's confirmed prefix in unit-sized chunks and checks each chunk
 * against its checkpointed digest. The same bytes feed the caller's whole-object digest so hashing
 * can continue from the prefix. For example, with 4-byte units, 10 confirmed bytes and three
 * digests, the lengths are 4, 4 and 2, and the final offset is 10. With no digests, the result is
 * true only when no bytes are confirmed.
 */
internal suspend fun verifyConfirmedPrefix(
    target: ResumableArchiveByteTarget,
    checkpoint: ArchiveObjectTransferCheckpoint,
    whole: MessageDigest,
    bufferBytes: Int,
): Boolean {
    var offset = 0L
    checkpoint.confirmedUnitSha256.forEachIndexed { index, expected ->
        val length = minOf(checkpoint.unitBytes, checkpoint.confirmedBytes - offset)
        // More unit digests than the confirmed bytes can cover makes the checkpoint unusable.
        if (length <= 0L) return false
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(bufferBytes)
        var copied = 0L
        while (copied < length) {
            val wanted = minOf(buffer.size.toLong(), length - copied).toInt()
            val read = target.read(offset + copied, buffer, 0, wanted)
            if (read < 1 || read > wanted) return false
            digest.update(buffer, 0, read)
            whole.update(buffer, 0, read)
            copied += read
        }
        if (Sha256Digest.parse(digest.digest().toLowerHex()) != expected) return false
        offset += length
        // Only the last unit may be shorter than the unit size.
        if (index < checkpoint.confirmedUnitSha256.lastIndex && length != checkpoint.unitBytes) {
            return false
        }
    }
    return offset == checkpoint.confirmedBytes
}

/**
 * The SHA-256 values are compared only when both sides know them. Key, size, version and provider
 * checksums must always match.
 */
internal fun sameProviderObject(expected: RemoteArchiveObject, actual: RemoteArchiveObject): Boolean =
    expected.objectKey == actual.objectKey &&
        expected.sizeBytes == actual.sizeBytes &&
        expected.version == actual.version &&
        expected.providerChecksums == actual.providerChecksums &&
        (expected.sha256 == null || actual.sha256 == null || expected.sha256 == actual.sha256)

/**
 * Builds a failed result that defaults to not retryable and carries no provider failure.
 */
internal fun failed(
    code: ArchiveTransferFailureCode,
    retryable: Boolean = false,
    providerFailure: ProviderFailure? = null,
): ResumableArchiveObjectResult.Failed =
    ResumableArchiveObjectResult.Failed(ArchiveTransferFailure(code, retryable, providerFailure))

/**
 * Maps each provider checksum algorithm to the MessageDigest algorithm name used to compute it
 * during preflight.
 */
private fun ProviderChecksumAlgorithm.jcaName(): String = when (this) {
    ProviderChecksumAlgorithm.MD5 -> "MD5"
}

/**
 * Saturates at Long.MAX_VALUE on overflow in either direction. For example, Long.MAX_VALUE times 2
 * returns Long.MAX_VALUE, and so does Long.MIN_VALUE times 2.
 */
internal fun safeMultiply(left: Long, right: Long): Long =
    try {
        Math.multiplyExact(left, right)
    } catch (overflow: ArithmeticException) {
        Long.MAX_VALUE
    }
