/*
 * Adapts a Baidu drive client to the streaming game-archive provider port. Every public operation
 * runs through call, which checks that the client is available, pins a leased credential and turns
 * Baidu exceptions into provider failures; read-style operations also retry once with a renewed
 * lease. Uploads go precreate, uploadPart, optionally checkpoint and restore, then commit, using
 * in-memory Session objects held under random handles and idempotency keys. Discovery pages
 * through the games directory with continuation cursors kept in this instance, and it remembers
 * index listings so later range downloads can skip a path query. Range downloads check version,
 * size and MD5 against metadata cached for up to 30 seconds, and refresh it after a 401 or 403.
 */
package dev.obnofen.data.baidu

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchiveByteSource
import dev.obnofen.core.backup.provider.ArchiveCommitRequest
import dev.obnofen.core.backup.provider.ArchiveDeleteAuthorizationVerifier
import dev.obnofen.core.backup.provider.ArchivePartDescriptor
import dev.obnofen.core.backup.provider.ArchivePartUploadRequest
import dev.obnofen.core.backup.provider.ArchivePrecreateRequest
import dev.obnofen.core.backup.provider.ArchivePrecreateSession
import dev.obnofen.core.backup.provider.ArchiveProviderCapabilities
import dev.obnofen.core.backup.provider.ArchiveProviderId
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadRequest
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadReceipt
import dev.obnofen.core.backup.provider.RemoteArchiveQueryResult
import dev.obnofen.core.backup.provider.ArchiveStreamingRangeLimits
import dev.obnofen.core.backup.provider.ArchiveUploadBodyMemoryPort
import dev.obnofen.core.backup.provider.ArchiveUploadSessionCheckpoint
import dev.obnofen.core.backup.provider.ArchiveUploadSessionCheckpointRequest
import dev.obnofen.core.backup.provider.ArchiveUploadSessionRestoreRequest
import dev.obnofen.core.backup.provider.GameArchiveDiscoveryPage
import dev.obnofen.core.backup.provider.GameArchiveDiscoveryRequest
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import dev.obnofen.core.backup.provider.GameArchiveNamespace
import dev.obnofen.core.backup.provider.GameArchiveRemoteComponent
import dev.obnofen.core.backup.provider.GameArchiveVersionQueryRequest
import dev.obnofen.core.backup.provider.GameArchiveVersionQueryResult
import dev.obnofen.core.backup.provider.OpaqueProviderToken
import dev.obnofen.core.backup.provider.ProviderAccount
import dev.obnofen.core.backup.provider.ProviderAccountState
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderChecksum
import dev.obnofen.core.backup.provider.ProviderChecksumAlgorithm
import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.ProviderFailureCode
import dev.obnofen.core.backup.provider.ProviderListingConsistency
import dev.obnofen.core.backup.provider.ProviderObjectVersion
import dev.obnofen.core.backup.provider.ProviderQuota
import dev.obnofen.core.backup.provider.RemoteArchiveObject
import dev.obnofen.core.backup.provider.RemoteArchiveObjectIdentity
import dev.obnofen.core.backup.provider.RemoteArchiveQuery
import dev.obnofen.core.backup.provider.RemoteGameArchiveIndex
import dev.obnofen.core.backup.provider.RemoteGameArchiveVersionCandidate
import dev.obnofen.core.backup.provider.RemoteSha256Evidence
import dev.obnofen.core.backup.provider.StreamingGameArchiveProviderPort
import dev.obnofen.core.backup.provider.UploadedArchivePart
import dev.obnofen.core.model.GameId
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * All mutable state lives in the maps below, so one instance must serve a whole upload, discovery
 * walk or cached download; only a resume token carries an upload across instances. By default
 * deletes are denied and redirect observations are dropped.
 */
class BaiduGameArchiveProvider(
    driveClient: BaiduDriveClient,
    leases: BaiduAccessTokenLeaseProvider,
    private val deleteAuthorizationVerifier: ArchiveDeleteAuthorizationVerifier = DenyDeleteAuthorizationVerifier,
    private val redirectObservationSink: BaiduRedirectObservationSink = BaiduRedirectObservationSink { },
) : StreamingGameArchiveProviderPort, ArchiveUploadBodyMemoryPort {
    private val client = driveClient
    private val credentialLeases = leases

    // uploadPart reads each part into one ByteArray of at most 4 MiB (see readSource) and hands
    // that array to the client, which matches the single copy reported here.
    override val uploadPartBufferCopies = 1

    override val providerId = ArchiveProviderId("baidu-drive")
    // The 16 MiB value is the same per-request ceiling that downloadRangeStreaming enforces.
    override val streamingRangeLimits = ArchiveStreamingRangeLimits(
        16L * 1024L * 1024L,
        24,
        256L * 1024L,
    )
    // Computed on every read, so it follows client.capability at the moment of the query. A
    // disabled client reports default capabilities, and call then fails each operation with
    // PROVIDER_DISABLED.
    override val capabilities: ArchiveProviderCapabilities
        get() {
            // Minimum and maximum part size are both 4 MiB, so every part except the last must be
            // exactly this size (uploadPlan enforces it). With at most 256 parts, an object can be
            // at most 1 GiB.
            val partSize = 4L * 1024L * 1024L
            if (!client.capability.available) {
                return ArchiveProviderCapabilities()
            }
            return ArchiveProviderCapabilities(
                accountInspection = true,
                quota = true,
                gameArchiveDiscovery = true,
                gameArchiveVersionQuery = true,
                multipartPrecreate = true,
                multipartUpload = true,
                multipartSessionCheckpoint = true,
                multipartCommit = true,
                remoteQuery = true,
                rangeDownload = true,
                precheckedPathDelete = client.capability.precheckedPathDelete &&
                    deleteAuthorizationVerifier.available,
                minimumPartBytes = partSize,
                maximumPartBytes = partSize,
                maximumPartCount = 256,
                maximumRangeBytes = partSize,
                requiredMultipartChecksums = setOf(ProviderChecksumAlgorithm.MD5),
            )
        }

    // Upload sessions keyed by random UUID handles, capped at 64 entries by precreate and
    // restoreUploadSession. An entry is removed only by releaseCommittedSession after a successful
    // commit.
    private val sessions = ConcurrentHashMap<String, Session>()
    // Maps an idempotency key to a session handle. It is a plain map, and every access
    // synchronizes on it; that same monitor makes session creation, replay and release mutually
    // exclusive.
    private val idempotency = mutableMapOf<String, String>()
    // Continuation token value to scope and listing offset, guarded by its own monitor and capped
    // at 512 entries.
    private val discoveryCursors = LinkedHashMap<String, DiscoveryCursor>()
    private val deleteOperations = LinkedHashMap<Any, Any>()
    // Serializes calls into redirectObservationSink.
    private val redirectObservationLock = Any()
    // Listings captured by discovery and by scoped queries, keyed by account, object key and
    // version. loadRangeMetadata reads them so it can skip a queryPath call. The whole map is
    // cleared once it reaches 1024 entries.
    private val discoveredIndexFiles = ConcurrentHashMap<DiscoveredIndexKey, BaiduRemoteFile>()
    // Guards both rangeMetadata and rangeMetadataKeyLocks; the per-key monitors inside
    // RangeMetadataKeyLock are taken separately.
    private val rangeMetadataLock = Any()
    private val rangeMetadata = mutableMapOf<RangeMetadataKey, CachedRangeMetadata>()
    private val rangeMetadataKeyLocks = mutableMapOf<RangeMetadataKey, RangeMetadataKeyLock>()

    // The block makes no drive request; the account identity comes from the pinned lease.
    override suspend fun inspectAccount(): ProviderCallResult<ProviderAccount> = call(retryCredentialOnce = true) { credential ->
        ProviderAccount(providerId, credential.accountOpaqueId, null, ProviderAccountState.CONNECTED)
    }

    override suspend fun readQuota(): ProviderCallResult<ProviderQuota> = call(retryCredentialOnce = true) { credential ->
        val quota = client.quota(credential)
        ProviderQuota(quota.totalBytes, quota.usedBytes)
    }

    // Lists one page of the games directory, probes each game directory for its index object, and
    // issues a fresh continuation token when the client reports a next offset.
    override suspend fun discoverGameArchives(request: GameArchiveDiscoveryRequest): ProviderCallResult<GameArchiveDiscoveryPage> =
        call(retryCredentialOnce = true) { credential ->
            requireScope(request.scope, credential)
            // With no token the listing starts at offset 0. An unknown token, for example one
            // already consumed or issued by another instance, fails with METADATA_REQUIRED. A
            // token used under a different scope fails with INTEGRITY_MISMATCH.
            val cursorOffset = synchronized(discoveryCursors) {
                request.continuationToken?.let { token ->
                    val cursor = discoveryCursors[token.value]
                        ?: fail(BaiduFailureCode.METADATA_REQUIRED)
                    if (cursor.scope != request.scope) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
                    cursor.offset
                } ?: 0
            }
            val page = client.listDirectory(
                GameArchiveLayoutV1.gamesDirectory.value,
                cursorOffset,
                request.maximumProviderEntries,
                credential,
            )
            // Files are skipped and names rejected by GameId become null. An entry outside the
            // games root aborts the whole page with UNSAFE_PATH.
            val gameIds = page.entries.mapNotNull(::discoveredGameId)
            // Ids are handled in batches of three; a batch of one is queried directly. awaitAll
            // keeps results in batch order, so each result still lines up with its id. Seven ids
            // make batches of 3, 3 and 1.
            val discovered = gameIds.chunked(3).flatMap { batch ->
                if (batch.size == 1) {
                    listOf(discoverIndex(batch.single(), credential))
                } else {
                    coroutineScope {
                        batch.map { gameId ->
                            async(start = CoroutineStart.UNDISPATCHED) {
                                discoverIndex(gameId, credential)
                            }
                        }.awaitAll()
                    }
                }
            }
            // Counts every listed entry that did not yield an index: files, invalid ids and game
            // directories with no index. For example, 10 entries with 2 files, 1 bad id and 7
            // directories of which 6 have an index give 4.
            val invalidEntries = page.entries.size - discovered.count { it != null }
            // Sorting by id gives a stable order within a page; no order is promised across pages.
            val games = discovered.filterNotNull().sortedBy { it.gameId.value }
            // The consumed cursor is dropped once its page has been listed.
            request.continuationToken?.let { token -> synchronized(discoveryCursors) { discoveryCursors.remove(token.value) } }
            // A null nextOffset ends the walk, and no token is returned.
            val continuation = page.nextOffset?.let { nextOffset ->
                synchronized(discoveryCursors) {
                    // The cursor table is bounded: once full, new pages are
                    // refused instead of evicting cursors still in use.
                    if (discoveryCursors.size >= 512) fail(BaiduFailureCode.CAPABILITY_DISABLED)
                    val token = OpaqueProviderToken(UUID.randomUUID().toString())
                    discoveryCursors[token.value] = DiscoveryCursor(request.scope, nextOffset)
                    token
                }
            }
            GameArchiveDiscoveryPage(
                scope = request.scope,
                games = games,
                scannedProviderEntries = page.entries.size,
                unrecognizedProviderEntries = invalidEntries,
                continuationToken = continuation,
                consistency = ProviderListingConsistency.NON_SNAPSHOT,
            )
        }

    // Maps a listed entry to a game id, or to null when it is not a game directory.
    private fun discoveredGameId(entry: BaiduRemoteEntry): GameId? {
        if (!entry.directory) return null
        val relative = client.relativePath(entry.applicationPath)
        // The entry's path relative to the application root must sit under the games root. With
        // root R, "R/x" yields "x"; any other prefix fails with UNSAFE_PATH instead of being
        // skipped.
        val gameRelative = GameArchiveLayoutV1.gamesDirectory.value.let { root ->
            if (!relative.startsWith("$root/")) fail(BaiduFailureCode.UNSAFE_PATH)
            relative.removePrefix("$root/")
        }
        // GameId signals an unacceptable name with IllegalArgumentException, and such an entry is
        // counted as unrecognized.
        return try {
            GameId(gameRelative)
        } catch (invalid: IllegalArgumentException) {
            null
        }
    }

    // Returns null when the game has no index object. Otherwise it builds the index identity
    // without a SHA-256 and remembers the listing for later range downloads of that same version.
    private fun discoverIndex(gameId: GameId, credential: BaiduCredentialLease): RemoteGameArchiveIndex? {
        val indexKey = GameArchiveLayoutV1.gameIndex(gameId)
        val listing = client.queryPath(indexKey.value, credential)
            ?: return null
        val identity = listing.toRemoteObject(indexKey, localSha256 = null)
        rememberDiscoveredFile(credential.accountOpaqueId, identity, listing)
        return RemoteGameArchiveIndex(
            gameId = gameId,
            indexObject = identity,
        )
    }

    private fun rememberDiscoveredFile(
        accountOpaqueId: String,
        identity: RemoteArchiveObject,
        file: BaiduRemoteFile,
    ) {
        // Locks the concurrent map itself so the size check, clear and put happen as one step
        // relative to other callers.
        synchronized(discoveredIndexFiles) {
            // The cache is bounded: it is cleared as a whole once full.
            if (discoveredIndexFiles.size >= 1024) {
                // Clearing everything at 1024 entries keeps memory bounded. Evicted listings only
                // cost an extra queryPath in loadRangeMetadata.
                discoveredIndexFiles.clear()
            }
            discoveredIndexFiles[
                DiscoveredIndexKey(
                    accountOpaqueId = accountOpaqueId,
                    objectKey = identity.objectKey.value,
                    version = identity.version.value,
                ),
            ] = file
        }
    }

    // Checks, in order, that the game index is present, that it still matches what the caller
    // expected, and that the backup's manifest and completion objects both exist.
    override suspend fun queryGameArchiveVersion(
        request: GameArchiveVersionQueryRequest,
    ): ProviderCallResult<GameArchiveVersionQueryResult> = call(retryCredentialOnce = true) { credential ->
        requireScope(request.scope, credential)
        val indexKey = GameArchiveLayoutV1.gameIndex(request.gameId)
        val index = client.queryPath(indexKey.value, credential)
            ?: return@call GameArchiveVersionQueryResult.GameIndexMissing
        // The version inside the identity is derived from file id, size and content tag by
        // toRemoteObject, so any of those changing appears as a new identity.
        val currentIndex = RemoteArchiveObjectIdentity.from(index.toRemoteObject(indexKey, null))
        if (!request.expectedGameIndex.matchesProviderObservation(index.toRemoteObject(indexKey, null))) {
            // The index no longer matches the expected one; report its current identity.
            return@call GameArchiveVersionQueryResult.GameIndexChanged(currentIndex)
        }
        val manifestKey = GameArchiveLayoutV1.backupManifest(request.backupId)
        val completionKey = GameArchiveLayoutV1.backupCompletion(request.backupId)
        // The manifest and completion are queried one after the other, not as one snapshot. Either
        // can change between the two queries.
        val manifest = client.queryPath(manifestKey.value, credential)
        val completion = client.queryPath(completionKey.value, credential)
        // Both components may be reported missing at once.
        val missing = buildSet {
            if (manifest == null) add(GameArchiveRemoteComponent.MANIFEST)
            if (completion == null) add(GameArchiveRemoteComponent.COMPLETION)
        }
        if (missing.isNotEmpty()) {
            return@call GameArchiveVersionQueryResult.ArchiveIncomplete(missing)
        }
        // Both listings are non-null here, because missing was empty.
        GameArchiveVersionQueryResult.Found(
            RemoteGameArchiveVersionCandidate(
                gameId = request.gameId,
                backupId = request.backupId,
                gameIndex = currentIndex,
                manifestObject = manifest!!.toRemoteObject(manifestKey, null),
                completionObject = completion!!.toRemoteObject(completionKey, null),
            ),
        )
    }

    // Runs without credential retry, so a rejected credential comes back as a failure. The whole
    // body, including the client's precreate request, holds the idempotency monitor, so precreates
    // and restores run one at a time.
    override suspend fun precreate(request: ArchivePrecreateRequest): ProviderCallResult<ArchivePrecreateSession> = call { credential ->
        request.scope?.let { requireScope(it, credential) }
        synchronized(idempotency) {
            // A replay with the same key and an equal request returns the existing handle. A
            // different request under that key fails with INVALID_ARGUMENT.
            idempotency[request.context.idempotencyKey]?.let { handle ->
                val existing = sessions[handle] ?: fail(BaiduFailureCode.METADATA_REQUIRED)
                if (existing.matches(request)) return@call existing.publicSession(handle)
                fail(BaiduFailureCode.INVALID_ARGUMENT)
            }
            // The 64-session cap is checked before any remote call, so a refused precreate creates
            // nothing.
            if (sessions.size >= 64) fail(BaiduFailureCode.CAPABILITY_DISABLED)
            val plan = uploadPlan(request)
            val created = client.precreate(plan, credential)
            val handle = UUID.randomUUID().toString()
            // The copy stores providerChecksums through toMap, so later changes to the caller's
            // maps cannot change what matches compares.
            val stored = Session(
                request.copy(parts = request.parts.map { part -> part.copy(providerChecksums = part.providerChecksums.toMap()) }),
                created,
            )
            sessions[handle] = stored
            idempotency[request.context.idempotencyKey] = handle
            stored.publicSession(handle)
        }
    }

    // Uploads one part after checking it against the session, its stored descriptor and both
    // digests. Repeating an upload for a part that already has a receipt returns that receipt
    // without uploading again.
    override suspend fun uploadPart(request: ArchivePartUploadRequest): ProviderCallResult<UploadedArchivePart> = call { credential ->
        val session = session(request.uploadToken)
        // Context and scope must equal the session's exactly, so a handle cannot be used under
        // another request context.
        if (request.context != session.request.context ||
            request.scope != session.request.scope
        ) fail(BaiduFailureCode.INVALID_ARGUMENT)
        request.scope?.let { requireScope(it, credential) }
        // Part numbers are zero-based indexes into the session's part list. An out-of-range number
        // gives null and fails the equality check.
        val descriptor = session.request.parts.getOrNull(request.part.partNumber)
        if (descriptor != request.part || request.source.sizeBytes != request.part.sizeBytes) {
            fail(BaiduFailureCode.INVALID_ARGUMENT)
        }
        // The bytes are read and hashed before any session state is touched, so a bad source fails
        // without affecting the session.
        val bytes = readSource(request.source, request.part.sizeBytes)
        // The SHA-256 must match the descriptor, and the MD5 must match the value that uploadPlan
        // took from the descriptor at precreate.
        if (Sha256Digest.ofBytes(bytes) != request.part.sha256 ||
            digest("MD5", bytes) != session.raw.plan.partMd5[request.part.partNumber]
        ) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        // Once a session has committed, no further parts are accepted.
        val alreadyUploaded = synchronized(session) {
            if (session.committed != null) fail(BaiduFailureCode.INVALID_ARGUMENT)
            session.receipts[request.part.partNumber]
        }
        if (alreadyUploaded != null) return@call alreadyUploaded
        // Parts that Baidu does not require are receipted without an upload.
        if (request.part.partNumber in session.raw.requiredParts) {
            // Attempt 1 failing waits 500 ms, attempt 2 failing waits 1000 ms, and a third failure
            // is rethrown. Non-retryable errors are rethrown at once.
            var partAttempts = 0
            while (true) {
                try {
                    client.uploadOwnedSlice(session.raw, request.part.partNumber, bytes, credential)
                    break
                } catch (error: BaiduProviderException) {
                    // Retryable failures get up to three attempts with a capped back-off.
                    if (!error.retryable || ++partAttempts >= 3) throw error
                    delay(minOf(partAttempts * 500L, 2_000L))
                }
            }
        }
        // Receipt tokens are random, so only the receipt stored in the session is recognized later
        // by commit.
        val receipt = UploadedArchivePart(
            part = request.part,
            receiptToken = OpaqueProviderToken(UUID.randomUUID().toString()),
        )
        // If a concurrent upload of the same part stored its receipt first, that receipt wins and
        // is returned here too.
        synchronized(session) { session.receipts.getOrPut(request.part.partNumber) { receipt } }
    }

    // Produces a resume token describing the session's plan and the parts confirmed so far, for
    // restoreUploadSession to rebuild it later.
    override suspend fun checkpointUploadSession(
        request: ArchiveUploadSessionCheckpointRequest,
    ): ProviderCallResult<ArchiveUploadSessionCheckpoint> = call { credential ->
        requireScope(request.scope, credential)
        val session = session(request.uploadToken)
        if (session.request.context != request.context ||
            session.request.scope != request.scope
        ) fail(BaiduFailureCode.INVALID_ARGUMENT)
        // Holding the session monitor keeps the confirmed part list and the bitmap inside the
        // token consistent with each other.
        synchronized(session) {
            ArchiveUploadSessionCheckpoint(
                providerId = providerId,
                scope = request.scope,
                objectKey = session.request.objectKey,
                sizeBytes = session.request.sizeBytes,
                sha256 = session.request.sha256,
                totalPartCount = session.request.parts.size,
                confirmedPartNumbers = session.receipts.keys.sorted(),
                resumeToken = encodeResumeToken(session, credential.accountOpaqueId),
            )
        }
    }

    // Rebuilds a session from a checkpoint's resume token. The token must come from this provider,
    // the same account and an identical precreate request.
    override suspend fun restoreUploadSession(
        request: ArchiveUploadSessionRestoreRequest,
    ): ProviderCallResult<ArchivePrecreateSession> = call { credential ->
        requireScope(request.scope, credential)
        if (request.checkpoint.providerId != providerId) fail(BaiduFailureCode.INVALID_ARGUMENT)
        synchronized(idempotency) {
            // As in precreate, an idempotency key that is already mapped returns its session if
            // the request matches, and no token is decoded.
            idempotency[request.context.idempotencyKey]?.let { existing ->
                val current = sessions[existing] ?: fail(BaiduFailureCode.METADATA_REQUIRED)
                if (!current.matches(request.precreate)) fail(BaiduFailureCode.INVALID_ARGUMENT)
                return@call current.publicSession(existing)
            }
            if (sessions.size >= 64) fail(BaiduFailureCode.CAPABILITY_DISABLED)
            val state = decodeResumeToken(
                encoded = request.checkpoint.tokenForProviderAdapter(),
                request = request.precreate,
                accountOpaqueId = credential.accountOpaqueId,
            )
            // The client is handed the stored upload id and part sets; no credential is passed at
            // this step.
            val raw = client.restoreUploadSession(
                plan = uploadPlan(request.precreate),
                uploadId = state.uploadId,
                requiredParts = state.requiredParts,
                rapidUpload = state.rapidUpload,
                // Only confirmed parts that Baidu required count as uploaded
                // to the restored session.
                completedParts = state.confirmedParts.intersect(state.requiredParts),
            )
            val session = Session(request.precreate, raw)
            // Part numbers from the bitmap are below partCount, which equals the request's part
            // count, so indexing the parts cannot go out of range. Their receipts use
            // deterministic tokens, so restoring the same checkpoint twice gives identical
            // receipts; a receipt issued by uploadPart before the checkpoint carries a random
            // token and does not match.
            state.confirmedParts.forEach { part ->
                val descriptor = request.precreate.parts[part]
                session.receipts[part] = UploadedArchivePart(
                    descriptor,
                    receiptToken(state, descriptor),
                )
            }
            val token = UUID.randomUUID().toString()
            sessions[token] = session
            idempotency[request.context.idempotencyKey] = token
            session.publicSession(token)
        }
    }

    // Commits a session after checking the key, size, SHA-256, full ordered part list and every
    // receipt against what the session recorded, then releases the handle.
    override suspend fun commit(request: ArchiveCommitRequest): ProviderCallResult<RemoteArchiveObject> = call { credential ->
        val session = session(request.uploadToken)
        if (request.context != session.request.context ||
            request.scope != session.request.scope
        ) fail(BaiduFailureCode.INVALID_ARGUMENT)
        request.scope?.let { requireScope(it, credential) }
        val result = synchronized(session) {
            if (request.objectKey != session.request.objectKey ||
                request.sha256 != session.request.sha256 ||
                request.sizeBytes != session.request.sizeBytes
            ) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
            // uploadedParts must list every descriptor in session order; a missing, extra or
            // reordered part fails.
            val expectedParts = request.uploadedParts.map { it.part }
            if (expectedParts != session.request.parts) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
            if (request.uploadedParts.any { session.receipts[it.part.partNumber] != it }) {
                fail(BaiduFailureCode.INTEGRITY_MISMATCH)
            }
            // committed stores the first result, so a concurrent commit on the same session
            // returns it without a second client commit. After release, the handle is unknown and
            // a later commit fails with METADATA_REQUIRED.
            session.committed ?: client.commit(session.raw, credential)
                .toRemoteObject(request.objectKey, request.sha256)
                .also { session.committed = it }
        }
        // Release happens outside the session monitor and takes the idempotency monitor instead.
        releaseCommittedSession(request.uploadToken.value, session)
        result
    }

    // Looks up one object by key. Only scoped queries remember the listing, because the cache key
    // needs an account id.
    override suspend fun query(request: RemoteArchiveQuery): ProviderCallResult<RemoteArchiveQueryResult> =
        call(retryCredentialOnce = true) { credential ->
        request.scope?.let { requireScope(it, credential) }
        val file = client.queryPath(request.objectKey.value, credential) ?: return@call RemoteArchiveQueryResult.Missing
        val remote = file.toRemoteObject(request.objectKey, null)
        if (request.scope != null) {
            rememberDiscoveredFile(credential.accountOpaqueId, remote, file)
        }
        RemoteArchiveQueryResult.Found(remote)
    }

    // Buffered download, limited to 4 MiB (4 × 1024 × 1024 bytes) per range. Metadata may come
    // from the cache, and the range is written to the sink in a single call only after it has been
    // fully received.
    override suspend fun downloadRange(
        request: ArchiveRangeDownloadRequest,
    ): ProviderCallResult<ArchiveRangeDownloadReceipt> = call(retryCredentialOnce = true) { credential ->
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
                            request.objectKey.value,
                            request.objectVersion.value,
                            remote.fileId,
                            remote.sizeBytes,
                            remote.providerContentTag,
                        )
                    },
                )
                break
            } catch (failure: BaiduProviderException) {
                // Only metadata that came from the cache is refreshed after a 401 or 403, and only
                // once, because fromCache becomes false. The refreshed metadata bypasses the cache
                // lookup.
                if (
                    fromCache &&
                    failure.code == BaiduFailureCode.HTTP_ERROR &&
                    failure.httpStatus in setOf(401, 403)
                ) {
                    invalidateRangeMetadata(request, remote)
                    val refreshed = rangeMetadataFor(request, credential, true).first
                    // A 403 with an unchanged download link would just repeat, so it is rethrown.
                    if (failure.httpStatus == 403 && refreshed.downloadLink == remote.downloadLink) throw failure
                    remote = refreshed
                    fromCache = false
                    continue
                }
                // attempt also counts the refresh pass. A 401 refresh on attempt 1, a retryable
                // failure on attempt 2 (waiting 1000 ms), then a failure on attempt 3 is rethrown.
                if (!failure.retryable || attempt >= 3) throw failure
                delay((500L * attempt).coerceAtMost(2_000L))
            }
        }
        val sha256 = Sha256Digest.ofBytes(bytes)
        // The whole-object SHA-256 can only be checked when the range covers the entire object
        // from offset 0; a partial range returns its own hash unchecked.
        if (
            request.range.offsetBytes == 0L &&
            request.range.lengthBytes == request.objectSizeBytes &&
            request.objectSha256 != null &&
            sha256 != request.objectSha256
        ) {
            fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        }
        request.sink.write(0L, bytes, 0, bytes.size)
        ArchiveRangeDownloadReceipt(request.range, bytes.size.toLong(), sha256)
    }

    // Streams the range into the sink while hashing it. wroteToSink lives outside the block, so a
    // credential retry by call sees that bytes were already delivered and fails with
    // TRANSPORT_FAILED instead of writing twice.
    override suspend fun downloadRangeStreaming(
        request: ArchiveRangeDownloadRequest,
    ): ProviderCallResult<ArchiveRangeDownloadReceipt> {
        val wroteToSink = Ref.BooleanRef()
        return call(retryCredentialOnce = true) { credential ->
            if (wroteToSink.element) fail(BaiduFailureCode.TRANSPORT_FAILED)
            // A single range request is limited to 16 MiB.
            if (request.range.lengthBytes > 16777216L) fail(BaiduFailureCode.INVALID_ARGUMENT)
            request.scope?.let { requireScope(it, credential) }
            // The digest only ever sees bytes the sink accepted, because receive updates it after
            // each successful write.
            val digest = MessageDigest.getInstance("SHA-256")
            val (file, fromCache) = rangeMetadataFor(request, credential)
            val written = try {
                receive(request, credential, wroteToSink, digest, file)
            } catch (failure: BaiduProviderException) {
                // A rejected credential after partial output becomes TRANSPORT_FAILED, which
                // isRejectedCredential does not match, so call gives up instead of retrying.
                if (wroteToSink.element && failure.isRejectedCredential()) fail(BaiduFailureCode.TRANSPORT_FAILED)
                // The refresh is allowed only when nothing was written yet, so the digest is still
                // empty when the second receive starts. There is a single refresh, with no
                // back-off loop.
                if (!wroteToSink.element && fromCache && failure.code == BaiduFailureCode.HTTP_ERROR &&
                    failure.httpStatus in setOf(401, 403)
                ) {
                    invalidateRangeMetadata(request, file)
                    val (refreshed, _) = rangeMetadataFor(request, credential, true)
                    if (failure.httpStatus == 403 && refreshed.downloadLink == file.downloadLink) throw failure
                    receive(request, credential, wroteToSink, digest, refreshed)
                } else {
                    throw failure
                }
            }
            // Formats each byte as two lowercase hex digits before parsing the text as a
            // Sha256Digest.
            val sha = Sha256Digest.parse(digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) })
            // The whole-object check runs after the bytes are already in the sink, so on a
            // mismatch the caller gets a failure while the sink still holds the data.
            if (request.range.offsetBytes == 0L && request.range.lengthBytes == request.objectSizeBytes &&
                request.objectSha256 != null && request.objectSha256 != sha
            ) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
            ArchiveRangeDownloadReceipt(request.range, written, sha)
        }
    }

    // Streams one range through the client. The returned count becomes the receipt's byte count.
    private suspend fun receive(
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
                request.objectKey.value,
                request.objectVersion.value,
                file.fileId,
                file.sizeBytes,
                file.providerContentTag,
            )
        },
    ) { offset, buffer, length ->
        wroteToSink.element = true
        // The flag is set before the write, so even a write that throws counts as output. Sink
        // errors become TRANSPORT_FAILED, and cancellation passes through unchanged.
        try {
            request.sink.write(offset, buffer, 0, length)
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            fail(BaiduFailureCode.TRANSPORT_FAILED)
        }
        digest.update(buffer, 0, length)
    }

    // Returns the metadata together with whether it came from the cache. Unscoped requests have no
    // account id, so they always load fresh and are never cached.
    private fun rangeMetadataFor(
        request: ArchiveRangeDownloadRequest,
        credential: BaiduCredentialLease,
        forceRefresh: Boolean = false,
    ): Pair<BaiduRemoteFile, Boolean> {
        val key = request.scope?.let {
            RangeMetadataKey(it.accountOpaqueId, request.objectKey.value, request.objectVersion.value)
        }
        if (key == null) {
            return loadRangeMetadata(request, credential) to false
        }
        // The per-key lock is reference-counted under the global lock, so concurrent callers for
        // one key share a monitor and only one of them loads; different keys load in parallel.
        val keyLock = synchronized(rangeMetadataLock) {
            rangeMetadataKeyLocks.getOrPut(key) { RangeMetadataKeyLock() }
                .also { it.users += 1 }
        }
        try {
            synchronized(keyLock.monitor) {
                if (!forceRefresh) {
                    synchronized(rangeMetadataLock) { rangeMetadata[key] }
                        ?.takeIf {
                            // Entries are used for 30 seconds. A negative age, from a clock that
                            // moved back, counts as stale.
                            val age = client.nowMillis() - it.cachedAtMillis
                            age in 0 until 30_000L
                        }
                        ?.let {
                            // A cached hit is still checked against this request, whose MD5 or
                            // size may differ from the request that filled the cache.
                            requireRangeMetadata(request, it.file)
                            return it.file to true
                        }
                }
                return loadRangeMetadata(request, credential, key).also { metadata ->
                    synchronized(rangeMetadataLock) {
                        // The cache is cleared as a whole at 128 entries, like
                        // discoveredIndexFiles.
                        if (rangeMetadata.size >= 128) rangeMetadata.clear()
                        rangeMetadata[key] = CachedRangeMetadata(
                            file = metadata,
                            cachedAtMillis = client.nowMillis(),
                        )
                    }
                } to false
            }
        } finally {
            // The key lock is dropped only when its last user leaves and it is still the
            // registered lock for that key.
            synchronized(rangeMetadataLock) {
                keyLock.users -= 1
                if (keyLock.users == 0 && rangeMetadataKeyLocks[key] === keyLock) {
                    rangeMetadataKeyLocks.remove(key)
                }
            }
        }
    }

    // Loads fresh range metadata and checks that the stored object still has the requested version
    // and size before the metadata call.
    private fun loadRangeMetadata(
        request: ArchiveRangeDownloadRequest,
        credential: BaiduCredentialLease,
        key: RangeMetadataKey? = null,
    ): BaiduRemoteFile {
        // With a key, a listing remembered from discovery or a scoped query replaces the path
        // query. A missing object fails with OBJECT_NOT_FOUND.
        val listing = key?.let {
            discoveredIndexFiles[DiscoveredIndexKey(it.accountOpaqueId, it.objectKey, it.version)]
        } ?: client.queryPath(request.objectKey.value, credential)
        ?: fail(BaiduFailureCode.OBJECT_NOT_FOUND)
        val observed = listing.toRemoteObject(request.objectKey, localSha256 = null)
        if (observed.version != request.objectVersion ||
            listing.sizeBytes != request.objectSizeBytes
        ) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        // The metadata is fetched by file id and checked again, since the object could change
        // between the listing and this call.
        return client.metadata(listing.fileId, request.objectKey.value, credential)
            .also { requireRangeMetadata(request, it) }
    }

    // Checks derived version and size, and the MD5 only when the request supplies one.
    private fun requireRangeMetadata(
        request: ArchiveRangeDownloadRequest,
        metadata: BaiduRemoteFile,
    ) {
        val metadataObject = metadata.toRemoteObject(request.objectKey, localSha256 = null)
        if (metadataObject.version != request.objectVersion ||
            metadata.sizeBytes != request.objectSizeBytes
        ) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        val md5 = request.providerChecksums[ProviderChecksumAlgorithm.MD5]
        if (md5 != null && md5.lowercaseHex != metadata.md5) {
            fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        }
    }

    // Drops the cached entry for this request's key, but only if it still holds the exact file
    // object this attempt used; an unscoped request has nothing cached.
    private fun invalidateRangeMetadata(
        request: ArchiveRangeDownloadRequest,
        file: BaiduRemoteFile,
    ) {
        val scope = request.scope ?: return
        val key = RangeMetadataKey(
            scope.accountOpaqueId,
            request.objectKey.value,
            request.objectVersion.value,
        )
        synchronized(rangeMetadataLock) {
            // Never remove a newer metadata value replaced by a concurrent
            // caller after this attempt was observed as stale.
            if (rangeMetadata[key]?.file === file) rangeMetadata.remove(key)
        }
    }

    // Unknown handles, including those released after a commit, fail with METADATA_REQUIRED.
    private fun session(handle: OpaqueProviderToken): Session = sessions[handle.value]
        ?: fail(BaiduFailureCode.METADATA_REQUIRED)

    // Holds the same monitor as precreate and restoreUploadSession, so a release cannot interleave
    // with a replay lookup.
    private fun releaseCommittedSession(handle: String, session: Session) = synchronized(idempotency) {
        // Only the committed session still registered under this handle is released.
        if (sessions[handle] !== session || session.committed == null) return@synchronized
        // The two-argument remove takes out the entry only while it still maps to this session.
        sessions.remove(handle, session)
        val key = session.request.context.idempotencyKey
        // The key is freed only if it still points to this handle; after that, reusing the key
        // creates a new session.
        if (idempotency[key] == handle) idempotency.remove(key)
    }

    // Builds the client's upload plan from the request and collects each part's MD5.
    private fun uploadPlan(request: ArchivePrecreateRequest): BaiduUploadPlan {
        val sliceBytes = 4L * 1024L * 1024L
        // Each part must be exactly min(4 MiB, bytes remaining before it). A 10 MiB object expects
        // parts of 4, 4 and 2 MiB; a fourth part would expect a negative size and fail.
        val md5 = request.parts.mapIndexed { index, part ->
            val expected = minOf(
                sliceBytes,
                request.sizeBytes - index.toLong() * sliceBytes,
            )
            if (part.sizeBytes != expected) fail(BaiduFailureCode.INVALID_ARGUMENT)
            // Every part must carry an MD5, or the request fails with METADATA_REQUIRED.
            part.providerChecksums[ProviderChecksumAlgorithm.MD5]?.lowercaseHex
                ?: fail(BaiduFailureCode.METADATA_REQUIRED)
        }
        return BaiduUploadPlan(request.objectKey.value, request.sizeBytes, md5)
    }

    // Serializes the fields decodeResumeToken reads back in the same order: format 1, account,
    // fingerprint, rapid flag, upload id (empty when absent), part count, then bitmaps of required
    // and receipted parts.
    private fun encodeResumeToken(
        session: Session,
        accountOpaqueId: String,
    ): OpaqueProviderToken {
        val raw = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeInt(1)
                output.writeUTF(accountOpaqueId)
                output.writeUTF(uploadFingerprint(session.request))
                output.writeBoolean(session.raw.rapidUpload)
                output.writeUTF(session.raw.uploadId.orEmpty())
                output.writeInt(session.request.parts.size)
                output.write(partBitmap(session.raw.requiredParts, session.request.parts.size))
                output.write(partBitmap(session.receipts.keys, session.request.parts.size))
            }
        }.toByteArray()
        // The payload's SHA-256 is appended so decoding can detect altered or truncated tokens.
        // The result is URL-safe Base64 without padding, behind a versioned prefix.
        val checksum = MessageDigest.getInstance("SHA-256").digest(raw)
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(raw + checksum)
        return OpaqueProviderToken("baidu-upload-v1.$encoded")
    }

    // Reverses encodeResumeToken and requires the token to belong to this account and to an
    // identical precreate request.
    private fun decodeResumeToken(
        encoded: OpaqueProviderToken,
        request: ArchivePrecreateRequest,
        accountOpaqueId: String,
    ): ResumeState {
        val prefix = "baidu-upload-v1."
        if (!encoded.value.startsWith(prefix)) fail(BaiduFailureCode.METADATA_REQUIRED)
        // Envelope = payload followed by its SHA-256; its total size is bounded.
        val value = try {
            Base64.getUrlDecoder().decode(encoded.value.removePrefix(prefix))
        } catch (invalid: IllegalArgumentException) {
            fail(BaiduFailureCode.METADATA_REQUIRED)
        }
        // The smallest accepted envelope is 36 bytes: the 4-byte format int plus the 32-byte
        // digest.
        if (value.size !in 36..3072) fail(BaiduFailureCode.METADATA_REQUIRED)
        val raw = value.copyOfRange(0, value.size - 32)
        val checksum = value.copyOfRange(value.size - 32, value.size)
        val calculated = MessageDigest.getInstance("SHA-256").digest(raw)
        // isEqual compares the full arrays regardless of where they differ.
        if (!MessageDigest.isEqual(checksum, calculated)) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        return try {
            DataInputStream(raw.inputStream()).use { input ->
                if (input.readInt() != 1) fail(BaiduFailureCode.METADATA_REQUIRED)
                // A token from another account fails with ACCOUNT_MISMATCH, not
                // INTEGRITY_MISMATCH.
                if (input.readUTF() != accountOpaqueId) fail(BaiduFailureCode.ACCOUNT_MISMATCH)
                // The fingerprint covers the request id, idempotency key, scope, object and every
                // part, so a restore needs the identical precreate request.
                if (input.readUTF() != uploadFingerprint(request)) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
                val rapidUpload = input.readBoolean()
                val uploadId = input.readUTF().ifEmpty { null }
                val partCount = input.readInt()
                if (partCount != request.parts.size || partCount !in 1..256) {
                    fail(BaiduFailureCode.INTEGRITY_MISMATCH)
                }
                // A rapid upload carries neither an upload id nor required
                // parts; a normal upload always carries an upload id.
                val required = readPartBitmap(input, partCount)
                val uploaded = readPartBitmap(input, partCount)
                // Trailing bytes are rejected, so the payload must end right after the second
                // bitmap.
                if (input.available() != 0 ||
                    (rapidUpload && (uploadId != null || required.isNotEmpty())) ||
                    (!rapidUpload && uploadId.isNullOrBlank())
                ) {
                    fail(BaiduFailureCode.INTEGRITY_MISMATCH)
                }
                ResumeState(
                    uploadId = uploadId,
                    rapidUpload = rapidUpload,
                    requiredParts = required,
                    confirmedParts = uploaded,
                    fingerprint = uploadFingerprint(request),
                )
            }
        } catch (safe: BaiduProviderException) {
            throw safe
        } catch (malformed: Exception) {
            fail(BaiduFailureCode.METADATA_REQUIRED)
        }
    }

    // Joins the identifying fields with NUL separators so that neighbouring values cannot run
    // together, then hashes the bytes. An absent scope or MD5 contributes an empty string.
    private fun uploadFingerprint(request: ArchivePrecreateRequest): String {
        val value = buildList {
            add(request.context.requestId.value)
            add(request.context.idempotencyKey)
            add(request.scope?.providerId?.value.orEmpty())
            add(request.scope?.accountOpaqueId.orEmpty())
            add(request.scope?.namespace?.name.orEmpty())
            add(request.objectKey.value)
            add(request.sizeBytes.toString())
            add(request.sha256.value)
            request.parts.forEach { part ->
                add(part.partNumber.toString())
                add(part.sizeBytes.toString())
                add(part.sha256.value)
                add(part.providerChecksums[ProviderChecksumAlgorithm.MD5]?.lowercaseHex.orEmpty())
            }
        }.joinToString("\u0000").toByteArray()
        return digest("SHA-256", value)
    }

    // Derives a receipt token from the fingerprint, upload id, part number and part hash, so the
    // same restored part always gets the same token.
    private fun receiptToken(state: ResumeState, part: ArchivePartDescriptor): OpaqueProviderToken {
        val material = "${state.fingerprint}\u0000${state.uploadId.orEmpty()}\u0000" +
            "${part.partNumber}\u0000${part.sha256.value}"
        return OpaqueProviderToken("baidu-receipt-v1:${digest("SHA-256", material.toByteArray())}")
    }

    // Packs part numbers least-significant bit first. For size 10, the values {0, 9} give two
    // bytes, 0x01 and 0x02. A value outside 0 until size fails.
    private fun partBitmap(values: Collection<Int>, size: Int): ByteArray =
        ByteArray((size + 7) / 8).also { bitmap ->
            values.forEach { value ->
                if (value !in 0 until size) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
                bitmap[value / 8] = (bitmap[value / 8].toInt() or (1 shl (value % 8))).toByte()
            }
        }

    // Reads the bitmap written by partBitmap. For size 10, the mask is (0xff shl 2) and 0xff =
    // 0xFC, so the last byte may use only its two low bits. Results come out in ascending order.
    private fun readPartBitmap(input: DataInputStream, size: Int): Set<Int> {
        val encoded = ByteArray((size + 7) / 8).also(input::readFully)
        if (size % 8 != 0) {
            val unusedMask = (0xff shl (size % 8)) and 0xff
            if ((encoded.last().toInt() and unusedMask) != 0) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        }
        return (0 until size).filterTo(LinkedHashSet()) { value ->
            (encoded[value / 8].toInt() and (1 shl (value % 8))) != 0
        }
    }

    // A scope must name this provider and the WINNS_V1 namespace, and its account must be that of
    // the pinned credential.
    private fun requireScope(scope: ProviderArchiveScope, credential: BaiduCredentialLease) {
        if (scope.providerId != providerId || scope.namespace != GameArchiveNamespace.WINNS_V1) {
            fail(BaiduFailureCode.INVALID_ARGUMENT)
        }
        if (scope.accountOpaqueId != credential.accountOpaqueId) fail(BaiduFailureCode.ACCOUNT_MISMATCH)
    }

    // Sizes must lie between 1 byte and 4 MiB. Each read targets the absolute offset still
    // missing, and a zero, negative or over-long read count fails the part.
    private suspend fun readSource(source: ArchiveByteSource, size: Long): ByteArray {
        if (size !in 1L..4L * 1024L * 1024L) fail(BaiduFailureCode.INVALID_ARGUMENT)
        val bytes = ByteArray(size.toInt())
        var offset = 0
        while (offset < bytes.size) {
            val read = source.read(offset.toLong(), bytes, offset, bytes.size - offset)
            if (read <= 0 || read > bytes.size - offset) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
            offset += read
        }
        // The source must end exactly at the declared size.
        val probe = ByteArray(1)
        // The probe at offset size must return exactly 0, so a source longer than declared is
        // rejected.
        if (source.read(size, probe, 0, 1) != 0) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        return bytes
    }

    // Version is the digest of "fileId:size:contentTag", so a new file id, size or tag yields a
    // new version. For file id 42, size 100 and tag t, the input is "42:100:t". A listing without
    // a content tag fails with METADATA_REQUIRED.
    private fun BaiduRemoteFile.toRemoteObject(
        objectKey: PortableRelativePath,
        localSha256: Sha256Digest?,
    ): RemoteArchiveObject {
        val contentTag = providerContentTag ?: fail(BaiduFailureCode.METADATA_REQUIRED)
        val version = digest("SHA-256", "$fileId:$sizeBytes:$contentTag".toByteArray())
        return RemoteArchiveObject(
            objectKey = objectKey,
            sizeBytes = sizeBytes,
            sha256 = localSha256,
            sha256Evidence = if (localSha256 == null) {
                RemoteSha256Evidence.UNKNOWN
            } else {
                RemoteSha256Evidence.LOCAL_SOURCE_ONLY
            },
            providerChecksums = md5?.let {
                mapOf(
                    ProviderChecksumAlgorithm.MD5 to ProviderChecksum(
                        ProviderChecksumAlgorithm.MD5,
                        it,
                    ),
                )
            }.orEmpty(),
            version = ProviderObjectVersion("baidu-v1:$version"),
            modifiedAtEpochMillis = modifiedAtEpochMillis,
        )
    }

    // Runs block with a freshly pinned lease. Failures become results; only cancellation
    // propagates, as a new CancellationException.
    private suspend fun <T> call(
        retryCredentialOnce: Boolean = false,
        block: suspend (BaiduCredentialLease) -> T,
    ): ProviderCallResult<T> {
        // When the client is disabled, the call returns PROVIDER_DISABLED without acquiring a
        // lease.
        if (!client.capability.available) {
            return ProviderCallResult.Failure(
                ProviderFailure(ProviderFailureCode.PROVIDER_DISABLED),
            )
        }
        var firstLease: BaiduAccessTokenLease? = null
        return try {
            val lease = credentialLeases.acquire(null)
            firstLease = lease
            ProviderCallResult.Success(block(client.pinCredential(lease)))
        } catch (cancelled: CancellationException) {
            throw CancellationException("Baidu operation cancelled")
        } catch (error: BaiduProviderException) {
            reportRedirectObservation(error)
            val rejected = firstLease
            // A retry needs three things: the caller allowed it, a lease was actually acquired,
            // and the error is a credential rejection. Retrying reruns the whole block, so a block
            // must tolerate a second run.
            if (!retryCredentialOnce || rejected == null || !error.isRejectedCredential()) {
                error.toProviderFailure()
            } else {
                retryWithRenewedCredential(rejected, block)
            }
        } catch (error: Exception) {
            ProviderCallResult.Failure(
                ProviderFailure(ProviderFailureCode.TRANSIENT_IO),
            )
        }
    }

    // The second attempt is final: a further rejection is mapped like any other failure.
    private suspend fun <T> retryWithRenewedCredential(
        rejectedLease: BaiduAccessTokenLease,
        block: suspend (BaiduCredentialLease) -> T,
    ): ProviderCallResult<T> = try {
        // The rejected lease is handed back so that a renewed one is acquired.
        val renewed = credentialLeases.acquire(rejectedLease)
        ProviderCallResult.Success(block(client.pinCredential(renewed)))
    } catch (cancelled: CancellationException) {
        throw CancellationException("Baidu operation cancelled")
    } catch (error: BaiduProviderException) {
        reportRedirectObservation(error)
        error.toProviderFailure()
    } catch (error: Exception) {
        ProviderCallResult.Failure(
            ProviderFailure(ProviderFailureCode.TRANSIENT_IO),
        )
    }

    // Sink exceptions are swallowed so they cannot replace the provider failure being reported.
    private fun reportRedirectObservation(error: BaiduProviderException) {
        val redirectObservation = error.redirectObservation ?: return
        synchronized(redirectObservationLock) {
            try {
                redirectObservationSink.record(redirectObservation)
            } catch (ignored: Exception) {
            }
        }
    }

    // Mutable state of one upload. receipts and committed are read and written only under
    // synchronized(session).
    private class Session(
        val request: ArchivePrecreateRequest,
        val raw: BaiduUploadSession,
    ) {
        val receipts: MutableMap<Int, UploadedArchivePart> = LinkedHashMap()
        var committed: RemoteArchiveObject? = null

        fun matches(other: ArchivePrecreateRequest) = request == other
        /**
         * Every part index is listed as required, including parts the client skips, because
         * uploadPart still issues receipts for them.
         */
        fun publicSession(token: String) = ArchivePrecreateSession(
            uploadToken = OpaqueProviderToken(token),
            totalPartCount = request.parts.size,
            requiredPartNumbers = request.parts.indices.toList(),
        )
    }

    private data class DiscoveryCursor(
        val scope: ProviderArchiveScope,
        val offset: Int,
    )
    private data class DiscoveredIndexKey(
        val accountOpaqueId: String,
        val objectKey: String,
        val version: String,
    )
    private data class RangeMetadataKey(
        val accountOpaqueId: String,
        val objectKey: String,
        val version: String,
    )
    // users counts the callers currently holding this key's lock, and changes only under
    // rangeMetadataLock.
    private class RangeMetadataKeyLock(
        val monitor: Any = Any(),
        var users: Int = 0,
    )
    private data class CachedRangeMetadata(
        val file: BaiduRemoteFile,
        val cachedAtMillis: Long,
    )
    // The fingerprint is recomputed from the restore request and feeds receiptToken.
    private data class ResumeState(
        val uploadId: String?,
        val rapidUpload: Boolean,
        val requiredParts: Set<Int>,
        val confirmedParts: Set<Int>,
        val fingerprint: String,
    )
    companion object
}

/**
 * A credential counts as rejected on AUTHORIZATION_REQUIRED, HTTP 401 or API errno -6; HTTP 403 is
 * not retried with a new lease.
 */
internal fun BaiduProviderException.isRejectedCredential(): Boolean = when (code) {
    BaiduFailureCode.AUTHORIZATION_REQUIRED -> true
    BaiduFailureCode.HTTP_ERROR -> httpStatus == 401
    BaiduFailureCode.API_ERROR -> apiErrno == -6
    else -> false
}

/**
 * Carries the exception's remoteMutationMayHaveOccurred flag into the failure.
 */
internal fun BaiduProviderException.toProviderFailure(): ProviderCallResult.Failure =
    ProviderCallResult.Failure(ProviderFailure(this.toCoreFailure(), remoteMutationMayHaveOccurred = remoteMutationMayHaveOccurred))

/**
 * Maps client failure codes to provider codes. A missing HTTP status counts as 0, so it becomes
 * INVALID_PROVIDER_RESPONSE, as a 404 does; 500 and above give SERVICE_UNAVAILABLE.
 */
private fun BaiduProviderException.toCoreFailure(): ProviderFailureCode = when (code) {
    BaiduFailureCode.AUTHORIZATION_REQUIRED -> ProviderFailureCode.AUTHORIZATION_REQUIRED
    BaiduFailureCode.HTTP_ERROR -> when (httpStatus) {
        401, 403 -> ProviderFailureCode.AUTHORIZATION_REQUIRED
        429 -> ProviderFailureCode.RATE_LIMITED
        else -> if ((httpStatus ?: 0) >= 500) ProviderFailureCode.SERVICE_UNAVAILABLE else ProviderFailureCode.INVALID_PROVIDER_RESPONSE
    }
    // Unlisted API errnos, like unlisted failure codes, become INVALID_PROVIDER_RESPONSE.
    BaiduFailureCode.API_ERROR -> when (apiErrno) {
        -6 -> ProviderFailureCode.AUTHORIZATION_REQUIRED
        -9 -> ProviderFailureCode.NOT_FOUND
        -8 -> ProviderFailureCode.CONFLICT
        -10, 31_190 -> ProviderFailureCode.QUOTA_EXCEEDED
        31_034 -> ProviderFailureCode.RATE_LIMITED
        else -> ProviderFailureCode.INVALID_PROVIDER_RESPONSE
    }
    BaiduFailureCode.OBJECT_NOT_FOUND -> ProviderFailureCode.NOT_FOUND
    BaiduFailureCode.ACCOUNT_MISMATCH -> ProviderFailureCode.ACCOUNT_MISMATCH
    BaiduFailureCode.DESTRUCTIVE_AUTHORIZATION_REJECTED -> ProviderFailureCode.DESTRUCTIVE_AUTHORIZATION_REJECTED
    BaiduFailureCode.CAPABILITY_DISABLED -> ProviderFailureCode.PROVIDER_DISABLED
    BaiduFailureCode.MEMBERSHIP_REQUIRED -> ProviderFailureCode.SERVICE_UNAVAILABLE
    BaiduFailureCode.TRANSPORT_FAILED -> ProviderFailureCode.TRANSIENT_IO
    BaiduFailureCode.INTEGRITY_MISMATCH,
    BaiduFailureCode.UPLOAD_INCOMPLETE,
    BaiduFailureCode.RANGE_MISMATCH -> ProviderFailureCode.INTEGRITY_FAILED
    BaiduFailureCode.REMOTE_STATE_UNCERTAIN -> ProviderFailureCode.REMOTE_STATE_UNCERTAIN
    else -> ProviderFailureCode.INVALID_PROVIDER_RESPONSE
}
