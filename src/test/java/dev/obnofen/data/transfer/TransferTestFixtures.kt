/*
 * In-memory doubles and data used by the transfer tests. GameFixture builds one random file, its
 * zstd-compressed object and a manifest, and ListObjectSource feeds that object to the publish
 * executor. InMemoryArchiveProvider keeps published objects in a map, assembles multipart uploads
 * on commit and serves ranges from the stored bytes, with flags that let tests shorten, corrupt or
 * fail requests. On restore, ranges land in MemoryRestoreStaging targets. The materializers then
 * decode those targets with the zstd decoder and rebuild each manifest file by concatenating its
 * extents. A streaming variant of the provider, along with memory spools, covers the range-spool
 * paths.
 */
package dev.obnofen.data.transfer

import com.github.luben.zstd.Zstd
import com.github.luben.zstd.ZstdInputStream
import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.archive.ArchiveCompression
import dev.obnofen.core.backup.archive.ArchiveExtent
import dev.obnofen.core.backup.archive.ArchiveFile
import dev.obnofen.core.backup.archive.ArchiveLogicalRoot
import dev.obnofen.core.backup.archive.ArchiveManifest
import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.ArchiveByteSource
import dev.obnofen.core.backup.provider.ArchiveCommitRequest
import dev.obnofen.core.backup.provider.ArchivePartUploadRequest
import dev.obnofen.core.backup.provider.ArchivePrecreateRequest
import dev.obnofen.core.backup.provider.ArchivePrecreateSession
import dev.obnofen.core.backup.provider.ArchiveProviderCapabilities
import dev.obnofen.core.backup.provider.ArchiveProviderCapability
import dev.obnofen.core.backup.provider.ArchiveProviderId
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadReceipt
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadRequest
import dev.obnofen.core.backup.provider.ArchiveStreamingRangeLimits
import dev.obnofen.core.backup.provider.ArchiveUploadSessionCheckpoint
import dev.obnofen.core.backup.provider.ArchiveUploadSessionCheckpointRequest
import dev.obnofen.core.backup.provider.ArchiveUploadSessionRestoreRequest
import dev.obnofen.core.backup.provider.GameArchiveDiscoveryPage
import dev.obnofen.core.backup.provider.GameArchiveDiscoveryRequest
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.GameArchiveVersionQueryRequest
import dev.obnofen.core.backup.provider.GameArchiveVersionQueryResult
import dev.obnofen.core.backup.provider.OpaqueProviderToken
import dev.obnofen.core.backup.provider.ProviderAccount
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.ProviderFailureCode
import dev.obnofen.core.backup.provider.ProviderListingConsistency
import dev.obnofen.core.backup.provider.ProviderObjectVersion
import dev.obnofen.core.backup.provider.ProviderQuota
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.ProviderRequestId
import dev.obnofen.core.backup.provider.RemoteArchiveObject
import dev.obnofen.core.backup.provider.RemoteArchiveQuery
import dev.obnofen.core.backup.provider.RemoteArchiveQueryResult
import dev.obnofen.core.backup.provider.RemoteGameArchiveIndex
import dev.obnofen.core.backup.provider.RemoteGameArchiveVersionCandidate
import dev.obnofen.core.backup.provider.RemoteSha256Evidence
import dev.obnofen.core.backup.provider.StreamingGameArchiveProviderPort
import dev.obnofen.core.backup.provider.UploadedArchivePart
import dev.obnofen.core.model.GameId
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

/**
 * In-test fake of the core GameArchiveProviderPort: objects live in a map keyed by their remote
 * path, multipart uploads are assembled on commit, and ranges are served from the stored bytes.
 * Every commit gets a new version, so a replaced object no longer matches an earlier observation.
 */
internal open class InMemoryArchiveProvider(
    partBytes: Long = 4096,
    rangeBytes: Long = 4096,
) : GameArchiveProviderPort {
    /**
     * The version comes from a per-provider counter, so each put of the same key yields a
     * different version.
     */
    class Stored(val bytes: ByteArray, val version: Int)

    override val providerId = ArchiveProviderId("memory-provider")
    override val capabilities = ArchiveProviderCapabilities(
        gameArchiveDiscovery = true,
        gameArchiveVersionQuery = true,
        multipartPrecreate = true,
        multipartUpload = true,
        multipartSessionCheckpoint = true,
        multipartCommit = true,
        remoteQuery = true,
        rangeDownload = true,
        minimumPartBytes = partBytes,
        maximumPartBytes = partBytes,
        maximumPartCount = 1000,
        maximumRangeBytes = rangeBytes,
    )
    /**
     * Tests read and edit this map directly, for example to remove an object after publishing;
     * unlike the two lists below, it is not synchronized.
     */
    val objects = LinkedHashMap<PortableRelativePath, Stored>()
    // Parts and ranges are requested from several IO threads at once, so both lists are synchronized.
    val rangeCalls: MutableList<ArchiveRangeDownloadRequest> = Collections.synchronizedList(mutableListOf())
    val uploadedParts: MutableList<Int> = Collections.synchronizedList(mutableListOf())

    /** Lets a test fail or alter a range request before it is served. */
    var beforeRange: (ArchiveRangeDownloadRequest) -> ProviderFailure? = { null }
    /**
     * Changes the first byte of each served slice before the receipt hash is computed, so the
     * receipt agrees with the corrupted bytes and only a check against the object's expected hash
     * can catch it.
     */
    var corruptRanges = false
    /**
     * Writes one byte fewer than the receipt claims; for a 4096-byte range the sink gets 4095
     * bytes while the receipt still says 4096.
     */
    var shortRanges = false
    /**
     * The part number that fails once with TRANSIENT_IO; the field is cleared at that failure, so
     * a retry of the same part succeeds.
     */
    var failPartOnce: Int? = null
    /**
     * Also numbers the upload tokens: the first precreate returns "upload-1".
     */
    var precreateCalls = 0
    private var nextVersion = 1
    /**
     * Maps each upload token to its parts, indexed by part number; a null slot is a part not yet
     * uploaded.
     */
    private val sessions = LinkedHashMap<String, Array<ByteArray?>>()
    /**
     * Keeps each precreate request so a session checkpoint can report the object key, size and
     * hash; entries stay here after commit removes the session.
     */
    private val sessionRequests = LinkedHashMap<String, ArchivePrecreateRequest>()

    fun put(key: PortableRelativePath, bytes: ByteArray) {
        // Stores a copy, so a caller's later edits to the array do not change the stored object.
        objects[key] = Stored(bytes.copyOf(), nextVersion++)
    }

    /**
     * Reports no remote hash (evidence UNKNOWN) and a version "v" plus the stored counter;
     * downloadRange compares this version string with the one in each request.
     */
    fun remote(key: PortableRelativePath): RemoteArchiveObject? = objects[key]?.let {
        RemoteArchiveObject(
            objectKey = key,
            sizeBytes = it.bytes.size.toLong(),
            sha256 = null,
            sha256Evidence = RemoteSha256Evidence.UNKNOWN,
            providerChecksums = emptyMap(),
            version = ProviderObjectVersion("v${it.version}"),
            modifiedAtEpochMillis = 0L,
        )
    }

    override suspend fun inspectAccount(): ProviderCallResult<ProviderAccount> = unsupported()

    override suspend fun readQuota(): ProviderCallResult<ProviderQuota> = unsupported()

    override suspend fun discoverGameArchives(request: GameArchiveDiscoveryRequest): ProviderCallResult<GameArchiveDiscoveryPage> {
        // Game ids are taken from keys that match the index path pattern and sorted by value, so
        // the listing order stays stable.
        val games = objects.keys.mapNotNull { key -> INDEX_KEY.matchEntire(key.value)?.let { GameId(it.groupValues[1]) } }
            .sortedBy { it.value }
            .map { RemoteGameArchiveIndex(it, remote(GameArchiveLayoutV1.gameIndex(it))!!) }
        // Everything is returned in a single page with SNAPSHOT consistency.
        return ProviderCallResult.Success(
            GameArchiveDiscoveryPage(request.scope, games, games.size, 0, null, ProviderListingConsistency.SNAPSHOT),
        )
    }

    override suspend fun query(query: RemoteArchiveQuery): ProviderCallResult<RemoteArchiveQueryResult> =
        ProviderCallResult.Success(
            remote(query.objectKey)?.let { RemoteArchiveQueryResult.Found(it) } ?: RemoteArchiveQueryResult.Missing,
        )

    override suspend fun downloadRange(request: ArchiveRangeDownloadRequest): ProviderCallResult<ArchiveRangeDownloadReceipt> {
        // Recorded before the hook runs, so requests the hook fails still show up here.
        rangeCalls += request
        beforeRange(request)?.let { return ProviderCallResult.Failure(it) }
        val stored = objects[request.objectKey]
        // A missing object and a version mismatch both report NOT_FOUND, so an object replaced
        // since it was observed can no longer be read under the old version.
        if (stored == null || ProviderObjectVersion("v${stored.version}") != request.objectVersion) {
            return ProviderCallResult.Failure(ProviderFailure(ProviderFailureCode.NOT_FOUND))
        }
        // Offsets are narrowed to Int; with a 9000-byte object, offset 4096 and length 4096 copy
        // bytes 4096 through 8191.
        val start = request.range.offsetBytes.toInt()
        val slice = stored.bytes.copyOfRange(start, start + request.range.lengthBytes.toInt())
        if (corruptRanges) slice[0] = (slice[0] + 1).toByte()
        // The sink is written at offset 0, so sink offsets count from the start of the range
        // rather than the start of the object.
        request.sink.write(0L, slice, 0, if (shortRanges) slice.size - 1 else slice.size)
        return ProviderCallResult.Success(
            ArchiveRangeDownloadReceipt(request.range, slice.size.toLong(), Sha256Digest.ofBytes(slice)),
        )
    }

    override suspend fun queryGameArchiveVersion(
        request: GameArchiveVersionQueryRequest,
    ): ProviderCallResult<GameArchiveVersionQueryResult> {
        val index = remote(GameArchiveLayoutV1.gameIndex(request.gameId))
            ?: return ProviderCallResult.Success(GameArchiveVersionQueryResult.GameIndexMissing)
        val manifest = remote(GameArchiveLayoutV1.backupManifest(request.backupId))
        val completion = remote(GameArchiveLayoutV1.backupCompletion(request.backupId))
        // A changed index, or a missing manifest or completion record, is reported the same way as
        // a missing index.
        if (!request.expectedGameIndex.matchesProviderObservation(index) || manifest == null || completion == null) {
            return ProviderCallResult.Success(GameArchiveVersionQueryResult.GameIndexMissing)
        }
        return ProviderCallResult.Success(
            GameArchiveVersionQueryResult.Found(
                RemoteGameArchiveVersionCandidate(request.gameId, request.backupId, request.expectedGameIndex, manifest, completion),
            ),
        )
    }

    override suspend fun precreate(request: ArchivePrecreateRequest): ProviderCallResult<ArchivePrecreateSession> {
        precreateCalls++
        val token = "upload-$precreateCalls"
        // Every part slot starts empty, and the new session lists all part indices as still to be
        // uploaded.
        sessions[token] = arrayOfNulls(request.parts.size)
        sessionRequests[token] = request
        return ProviderCallResult.Success(ArchivePrecreateSession(OpaqueProviderToken(token), request.parts.size, request.parts.indices.toList()))
    }

    override suspend fun uploadPart(request: ArchivePartUploadRequest): ProviderCallResult<UploadedArchivePart> {
        val parts = sessions[request.uploadToken.value]
            ?: return ProviderCallResult.Failure(ProviderFailure(ProviderFailureCode.NOT_FOUND))
        if (failPartOnce == request.part.partNumber) {
            failPartOnce = null
            return ProviderCallResult.Failure(ProviderFailure(ProviderFailureCode.TRANSIENT_IO))
        }
        // One read may return fewer bytes than asked, so reads repeat until the part buffer is
        // full.
        val bytes = ByteArray(request.source.sizeBytes.toInt())
        var read = 0
        while (read < bytes.size) read += request.source.read(read.toLong(), bytes, read, bytes.size - read)
        // The part number is used directly as the array index, matching the zero-based indices
        // that precreate handed out.
        parts[request.part.partNumber] = bytes
        uploadedParts += request.part.partNumber
        return ProviderCallResult.Success(UploadedArchivePart(request.part, OpaqueProviderToken("part-${request.part.partNumber}")))
    }

    override suspend fun commit(request: ArchiveCommitRequest): ProviderCallResult<RemoteArchiveObject> {
        // The session is removed before any check runs, so a commit that then fails the hash check
        // also ends that session.
        val parts = sessions.remove(request.uploadToken.value)
            ?: return ProviderCallResult.Failure(ProviderFailure(ProviderFailureCode.NOT_FOUND))
        // Parts are joined in index order; requireNotNull throws if any slot was never uploaded.
        val whole = ByteArrayOutputStream().apply { parts.forEach { write(requireNotNull(it)) } }.toByteArray()
        if (Sha256Digest.ofBytes(whole) != request.sha256) {
            return ProviderCallResult.Failure(ProviderFailure(ProviderFailureCode.INTEGRITY_FAILED))
        }
        // The assembled object goes through put, so it receives a new version.
        put(request.objectKey, whole)
        return ProviderCallResult.Success(requireNotNull(remote(request.objectKey)))
    }

    override suspend fun restoreUploadSession(
        request: ArchiveUploadSessionRestoreRequest,
    ): ProviderCallResult<ArchivePrecreateSession> {
        val token = request.checkpoint.tokenForProviderAdapter()
        val parts = sessions[token.value]
            ?: return ProviderCallResult.Failure(ProviderFailure(ProviderFailureCode.NOT_FOUND))
        // Reopens an existing session and lists only the slots still empty as remaining; a token
        // this provider never issued gets NOT_FOUND.
        return ProviderCallResult.Success(ArchivePrecreateSession(token, parts.size, parts.indices.filter { parts[it] == null }))
    }

    override suspend fun checkpointUploadSession(
        request: ArchiveUploadSessionCheckpointRequest,
    ): ProviderCallResult<ArchiveUploadSessionCheckpoint> {
        val parts = requireNotNull(sessions[request.uploadToken.value])
        val precreate = requireNotNull(sessionRequests[request.uploadToken.value])
        return ProviderCallResult.Success(
            ArchiveUploadSessionCheckpoint(
                providerId, request.scope, precreate.objectKey, precreate.sizeBytes, precreate.sha256,
                parts.size, parts.indices.filter { parts[it] != null }, request.uploadToken,
            ),
        )
    }

    private companion object {
        /**
         * The first group captures the path segment used as the game id.
         */
        val INDEX_KEY = Regex("winNS/v1/games/([^/]+)/index\\.json")
    }

    /**
     * Every unsupported call reports QUOTA as the missing capability, including inspectAccount.
     */
    private fun <T> unsupported(): ProviderCallResult<T> = ProviderCallResult.Failure(
        ProviderFailure(ProviderFailureCode.UNSUPPORTED_CAPABILITY, unsupportedCapability = ArchiveProviderCapability.QUOTA),
    )
}

/**
 * The same provider, also serving ranges through the streaming port, as the netdisk provider
 * does; streamed ranges go through range spools.
 */
internal class StreamingInMemoryArchiveProvider : InMemoryArchiveProvider(), StreamingGameArchiveProviderPort {
    override val streamingRangeLimits = ArchiveStreamingRangeLimits(4096, 4, 4096)

    /**
     * Atomic because ranges may be served from several threads at once.
     */
    private val streamed = AtomicInteger()
    val streamedRanges: Int get() = streamed.get()

    /**
     * Serves the range the same way as the plain port and counts each call, whether or not it
     * succeeded.
     */
    override suspend fun downloadRangeStreaming(request: ArchiveRangeDownloadRequest) =
        downloadRange(request).also { streamed.incrementAndGet() }
}

/** One streamed range held in memory until it is sealed against its receipt. */
internal class MemoryRangeSpool(override val range: ArchiveByteRange) : ArchiveRangeSpool {
    /**
     * Collects the range's bytes in arrival order.
     */
    private val out = ByteArrayOutputStream()
    override val maximumBytes = range.lengthBytes

    override suspend fun write(offsetBytes: Long, bytes: ByteArray, offset: Int, length: Int) {
        // Each write must start exactly where the last one ended and must not push the total past
        // the range length.
        require(offsetBytes == out.size().toLong() && out.size() + length <= maximumBytes)
        out.write(bytes, offset, length)
    }

    override suspend fun seal(receipt: ArchiveRangeDownloadReceipt): ArchiveByteSource? =
        out.toByteArray().takeIf { it.size.toLong() == range.lengthBytes }?.let(::ByteArrayArchiveSource)

    override suspend fun discard() = out.reset()
}

/** Readback spools for uploads, kept in memory. */
internal object MemoryReadbackSpools : ArchiveReadbackSpoolPort {
    /**
     * Each open returns a new factory that creates one memory spool per range; discarding spools
     * does nothing.
     */
    override suspend fun open(request: ArchiveReadbackSpoolRequest): ArchiveRangeSpoolFactory = object : ArchiveRangeSpoolFactory {
        override suspend fun createRangeSpool(range: ArchiveByteRange): ArchiveRangeSpool = MemoryRangeSpool(range)

        override suspend fun discardRangeSpools() = Unit
    }
}

/** Staged bytes held in memory; reads past the end report end of data. */
internal class MemoryByteTarget(override val stagingIdentity: String = "staging-memory-target") : ArchiveRangeSpoolTarget {
    /**
     * Replaced with a new array on every write and truncate.
     */
    var bytes = ByteArray(0)

    override suspend fun createRangeSpool(range: ArchiveByteRange): ArchiveRangeSpool = MemoryRangeSpool(range)

    override suspend fun discardRangeSpools() = Unit

    override suspend fun sizeBytes(): Long = bytes.size.toLong()

    override suspend fun read(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
        // Returns -1 at or past the end, as InputStream does; otherwise it copies at most the
        // bytes that remain.
        if (position >= bytes.size) return -1
        val count = minOf(length, bytes.size - position.toInt())
        bytes.copyInto(buffer, offset, position.toInt(), position.toInt() + count)
        return count
    }

    override suspend fun truncate(sizeBytes: Long) {
        // copyOf also pads with zeros when the requested size is larger than the current one.
        bytes = bytes.copyOf(sizeBytes.toInt())
    }

    override suspend fun write(position: Long, bytes: ByteArray, offset: Int, length: Int) {
        // A write may overwrite or extend the data but may not leave a gap; on a 10-byte target, 4
        // bytes written at offset 8 grow it to 12.
        require(position <= this.bytes.size)
        val grown = this.bytes.copyOf(maxOf(this.bytes.size, position.toInt() + length))
        bytes.copyInto(grown, position.toInt(), offset, offset + length)
        this.bytes = grown
    }

    override suspend fun flush() = Unit
}

/** Task staging kept in memory, one target per staged remote object. */
internal class MemoryRestoreStaging : GameArchiveRestoreStagingPort {
    val targets = LinkedHashMap<PortableRelativePath, MemoryByteTarget>()
    var cleanedTasks = 0

    override suspend fun open(request: ArchiveRestoreStagingRequest): ResumableArchiveByteTarget =
        targets.getOrPut(request.objectKey) { MemoryByteTarget("staging-${targets.size + 1}-object") }

    /**
     * Never grants a prefetch lease.
     */
    override suspend fun tryReservePrefetch(
        request: ArchiveRestoreStagingRequest,
        materializationBudget: GameArchiveMaterializationSpaceBudget,
    ): ArchiveRestorePrefetchLease? = null

    /**
     * Reports true only when a target existed for that object key.
     */
    override suspend fun discard(request: ArchiveRestoreStagingRequest): Boolean = targets.remove(request.objectKey) != null

    override suspend fun cleanupTask(restoreTaskId: TransferTaskId): Boolean {
        // Clears every target whatever the task id, and counts each cleanup for the tests to
        // check.
        targets.clear()
        cleanedTasks++
        return true
    }
}

/** The zstd decoder the archive codec uses, for the readback and restore checks. */
internal object ZstdTestDecoder : ArchiveObjectDecoderPort {
    /**
     * Stored bytes pass through untouched for NONE and are wrapped in a zstd stream for ZSTD.
     */
    override fun openDecoded(compression: ArchiveCompression, input: InputStream): InputStream = when (compression) {
        ArchiveCompression.NONE -> input
        ArchiveCompression.ZSTD -> ZstdInputStream(input)
    }
}

/** Rebuilds each manifest file from the decoded stored objects and keeps it by path. */
internal class MemoryMaterializer : GameArchiveMaterializationPort {
    val files = LinkedHashMap<String, ByteArray>()

    override suspend fun materialize(request: GameArchiveMaterializationRequest): GameArchiveMaterializationResult {
        // Every staged object is decoded to its plain bytes up front; the cast means this
        // materializer works only with targets from MemoryRestoreStaging.
        val plain = request.storedObjects.mapValues { (_, stored) ->
            val target = stored.stagingTarget as MemoryByteTarget
            ZstdTestDecoder.openDecoded(stored.archiveObject.compression, target.bytes.inputStream()).readBytes()
        }
        for (file in request.manifest.files) {
            val out = ByteArrayOutputStream()
            // A file is rebuilt by appending each extent's slice of its object's plain bytes; the
            // fixture's single extent copies 10,000 bytes starting at plain offset 0.
            file.extents.forEach { extent ->
                val source = plain.getValue(extent.objectId)
                out.write(source, extent.objectPlainOffset.toInt(), extent.length.toInt())
            }
            // A file whose rebuilt hash differs fails the whole run with the first failure code;
            // files rebuilt before it stay in the map.
            if (Sha256Digest.ofBytes(out.toByteArray()) != file.sha256) {
                return GameArchiveMaterializationResult.Failed(GameArchiveMaterializationFailureCode.entries.first(), false)
            }
            files[file.relativePath.value] = out.toByteArray()
        }
        // The receipt reports the manifest hash, the file count and the total of the declared file
        // sizes.
        return GameArchiveMaterializationResult.Completed(
            GameArchiveMaterializationReceipt(
                request.manifest.manifestSha256,
                request.manifest.files.size,
                request.manifest.files.sumOf { it.sizeBytes },
            ),
        )
    }
}

/** Hands out prepared objects in order, then the manifest, as the lazy plan does. */
internal class ListObjectSource(
    private val prepared: List<PreparedGameArchiveObject>,
    private val manifest: ArchiveManifest,
) : LazyGameArchiveObjectSourcePort {
    /**
     * Records object ids in the order the executor reports them as verified.
     */
    val verified = mutableListOf<ArchiveObjectId>()

    /**
     * Returns null once the index passes the end of the list.
     */
    override suspend fun prepareNext(index: Int): PreparedGameArchiveObject? = prepared.getOrNull(index)

    override suspend fun observeObjectNetworkMillis(expectedObjectIndex: Int, durationMillis: Long) = Unit

    override suspend fun finishManifest(): ArchiveManifest = manifest

    override suspend fun objectVerified(objectId: ArchiveObjectId) {
        verified += objectId
    }
}

/** One zstd-compressed game file, its stored object and its manifest. */
internal class GameFixture(plainSize: Int = 10_000, seed: Int = 7) {
    val gameId = GameId("test-game-0001")
    val backupId = BackupId("backup-00000001")
    /**
     * Seeded random bytes, so the file is identical on every run for a given seed.
     */
    val plain: ByteArray = Random(seed).nextBytes(plainSize)
    val stored: ByteArray = Zstd.compress(plain)
    /**
     * The object id is the hash value of the compressed bytes.
     */
    val archiveObject = zstdObject(plain, stored)
    /**
     * Builds a manifest with one file, bin/game.exe, made of a single extent that covers the whole
     * file.
     */
    val manifest: ArchiveManifest = ArchiveManifest.create(
        backupId = backupId,
        gameId = gameId,
        objects = listOf(archiveObject),
        files = listOf(
            ArchiveFile(
                logicalRoot = ArchiveLogicalRoot.GAME_FILES,
                relativePath = PortableRelativePath.parse("bin/game.exe"),
                sizeBytes = plain.size.toLong(),
                sha256 = Sha256Digest.ofBytes(plain),
                extents = listOf(ArchiveExtent(archiveObject.objectId, 0L, 0L, plain.size.toLong())),
            ),
        ),
    )

    /**
     * Creates a new source on every call, so each publish records its own verified list.
     */
    fun source() = ListObjectSource(listOf(PreparedGameArchiveObject(archiveObject, ByteArrayArchiveSource(stored))), manifest)

    /**
     * By default the manifest gate accepts. The request carries no prior versions and no artwork,
     * and it decodes objects with the zstd test decoder.
     */
    fun publishRequest(
        objects: LazyGameArchiveObjectSourcePort = source(),
        beforeManifestPublication: suspend (ArchiveManifest) -> Boolean = { true },
    ) = LazyGameArchivePublishRequest(
        publicationTaskId = TransferTaskId("publish-task-0001"),
        scope = scope,
        rootContext = rootContext,
        backupId = backupId,
        gameId = gameId,
        displayName = "Test Game",
        indexRevision = 1L,
        completedAtEpochMillis = 1_700_000_000_000L,
        objects = objects,
        decoder = ZstdTestDecoder,
        beforeManifestPublication = beforeManifestPublication,
        priorVersions = emptyList(),
        validatedArtwork = null,
    )

    companion object {
        // Matches the in-memory provider's id, so the scope names that provider.
        val providerId = ArchiveProviderId("memory-provider")
        val scope = ProviderArchiveScope(providerId, "account-0001")
        val rootContext = ProviderRequestContext(ProviderRequestId("request-0001"), "idempotency-0001")

        // plainSha256 can be overridden, so a caller can build a record whose plain hash disagrees
        // with the bytes.
        fun zstdObject(plain: ByteArray, stored: ByteArray, plainSha256: Sha256Digest = Sha256Digest.ofBytes(plain)) =
            ArchiveObject(
                objectId = ArchiveObjectId(Sha256Digest.ofBytes(stored).value),
                compression = ArchiveCompression.ZSTD,
                storedSizeBytes = stored.size.toLong(),
                plainSizeBytes = plain.size.toLong(),
                storedSha256 = Sha256Digest.ofBytes(stored),
                plainSha256 = plainSha256,
            )
    }
}

/** Takes each verified object as it arrives and rebuilds the files on commit. */
internal class IncrementalMemoryMaterializer(private val refuseObjects: Boolean = false) : IncrementalGameArchiveMaterializationPort {
    /**
     * Holds the files rebuilt at commit time; tests read them from here.
     */
    val delegate = MemoryMaterializer()
    val applied = mutableListOf<ArchiveObjectId>()

    override suspend fun materialize(request: GameArchiveMaterializationRequest) = delegate.materialize(request)

    override suspend fun openIncremental(
        request: GameArchiveIncrementalMaterializationRequest,
    ): GameArchiveIncrementalMaterializationOpenResult = GameArchiveIncrementalMaterializationOpenResult.Ready(
        object : GameArchiveIncrementalMaterializationSession {
            // Collects the objects applied so far, keyed by object id, for the rebuild at commit.
            val stored = LinkedHashMap<ArchiveObjectId, VerifiedStoredArchiveObject>()

            // Every object is reported as needing download, so the restore fetches each one before
            // applying it.
            override suspend fun inspectObject(archiveObject: ArchiveObject) = GameArchiveObjectMaterializationState.NeedsDownload

            override suspend fun applyObject(storedObject: VerifiedStoredArchiveObject): GameArchiveObjectMaterializationResult {
                // When refusing, the first object fails the session before anything is stored, so
                // commit never rebuilds files.
                if (refuseObjects) {
                    return GameArchiveObjectMaterializationResult.Failed(GameArchiveMaterializationFailureCode.entries.first(), false)
                }
                stored[storedObject.archiveObject.objectId] = storedObject
                applied += storedObject.archiveObject.objectId
                return GameArchiveObjectMaterializationResult.Applied
            }

            // Commit rebuilds every file through the delegate, using only the objects applied in
            // this session.
            override suspend fun commit() =
                delegate.materialize(GameArchiveMaterializationRequest(request.restoreTaskId, request.manifest, stored))
        },
    )
}
