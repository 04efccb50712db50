/*
 * Restores one backed-up game archive version from a remote provider into local storage. execute
 * checks the request against the provider's capabilities and the card's index, then asks the
 * provider for that version. It downloads the manifest and completion records through one
 * ResumableArchiveObjectDownloader, cross-checks them, and downloads each manifest object in order
 * through a second downloader wired to payload progress and phase callbacks. Verified objects are
 * either applied one at a time to an incremental materialization session or collected and handed
 * to the materializer in one call, and the commit runs under NonCancellable. Any Exception, except
 * cancellation, which is rethrown, comes back as GameArchiveRestoreResult.Failed.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.archive.ArchiveManifest
import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.game.CloudArchiveState
import dev.obnofen.core.backup.provider.ArchiveProviderCapability
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.GameArchiveVersionQueryRequest
import dev.obnofen.core.backup.provider.GameArchiveVersionQueryResult
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.ProviderRequestId
import dev.obnofen.core.backup.provider.RemoteArchiveObject
import dev.obnofen.core.backup.provider.RemoteArchiveObjectIdentity
import dev.obnofen.core.backup.provider.RemoteArchiveQuery
import dev.obnofen.core.backup.provider.RemoteArchiveQueryResult

import java.util.LinkedHashMap
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * The callbacks default to no-ops, except onRootProgress, which defaults to null. nowEpochMillis
 * and timingObserver go to both downloaders, observer goes only to the metadata downloader, and
 * onNewDownloadedBytes reaches only the payload downloader, so metadata bytes are not counted
 * through it.
 */
internal class GameArchiveRestoreExecutor(
    private val provider: GameArchiveProviderPort,
    private val checkpoints: ArchiveTransferCheckpointStore,
    internal val observer: ArchiveTransferProgressObserver = ArchiveTransferProgressObserver {},
    internal val onRootProgress: ((current: Long, total: Long) -> Unit)? = null,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val beforeMaterialization: suspend () -> Boolean = { true },
    private val timingObserver: ArchiveTransferTimingObserver = ArchiveTransferTimingObserver {},
    private val onNewDownloadedBytes: (Long) -> Unit = {},
    private val onPhaseChanged: (GameArchiveRestoreProgressEvent) -> Unit = {}
) {

    // Runs the whole restore and stops at the first failed check, returning a Failed result that
    // names the stage and, for per-object failures, the object id.
    suspend fun execute(request: GameArchiveRestoreRequest): GameArchiveRestoreResult {
        return try {
            // A request scoped to a different provider is rejected as INVALID_REQUEST before any
            // remote call is made.
            if (request.scope.providerId != provider.providerId) {
                return invalid(GameArchiveRestoreStage.VERSION_LOOKUP)
            }
            val capabilities = provider.capabilities
            // All three capabilities are required; if any one is missing the restore fails with
            // INVALID_CAPABILITY before anything is fetched.
            if (!capabilities.supports(ArchiveProviderCapability.GAME_ARCHIVE_VERSION_QUERY) ||
                !capabilities.supports(ArchiveProviderCapability.REMOTE_QUERY) ||
                !capabilities.supports(ArchiveProviderCapability.RANGE_DOWNLOAD)
            ) {
                return fail(
                    GameArchiveRestoreFailureCode.INVALID_CAPABILITY,
                    GameArchiveRestoreStage.VERSION_LOOKUP
                )
            }
            // singleOrNull yields null both when no entry has this backupId and when two or more
            // do, so a duplicated backup id in the index fails the same way as an absent one.
            val indexEntry = request.card.index.archives
                .singleOrNull { entry -> entry.backupId == request.backupId }
                ?: return fail(
                    GameArchiveRestoreFailureCode.VERSION_NOT_IN_INDEX,
                    GameArchiveRestoreStage.VERSION_LOOKUP
                )
            // An entry in any state other than RESTORABLE is reported with the same
            // VERSION_NOT_IN_INDEX code as a missing entry.
            if (indexEntry.state != CloudArchiveState.RESTORABLE) {
                return fail(
                    GameArchiveRestoreFailureCode.VERSION_NOT_IN_INDEX,
                    GameArchiveRestoreStage.VERSION_LOOKUP
                )
            }
            // Both digests must be present in the index because they are the expected hashes for
            // the downloaded manifest and completion records.
            val manifestSha256 = indexEntry.manifestSha256
                ?: return fail(
                    GameArchiveRestoreFailureCode.VERSION_NOT_IN_INDEX,
                    GameArchiveRestoreStage.VERSION_LOOKUP
                )
            val completionSha256 = indexEntry.completionSha256
                ?: return fail(
                    GameArchiveRestoreFailureCode.VERSION_NOT_IN_INDEX,
                    GameArchiveRestoreStage.VERSION_LOOKUP
                )
            // Besides the game and backup ids, the query carries the identity of the remote index
            // recorded on the card.
            val query = GameArchiveVersionQueryRequest(
                context = request.rootContext,
                scope = request.scope,
                gameId = request.card.index.gameId,
                backupId = request.backupId,
                expectedGameIndex = RemoteArchiveObjectIdentity.from(request.card.remoteIndex)
            )
            val queryResult = provider.queryGameArchiveVersion(query)
            // A provider failure keeps its ProviderFailure and retryable flag. Any successful
            // answer other than Found becomes a non-retryable PROVIDER_STATE_CHANGED.
            val candidate = when (queryResult) {
                is ProviderCallResult.Failure -> return providerFailure(
                    GameArchiveRestoreStage.VERSION_LOOKUP,
                    queryResult.failure
                )

                is ProviderCallResult.Success -> when (val value = queryResult.value) {
                    is GameArchiveVersionQueryResult.Found -> value.candidate
                    else ->
                        return fail(
                            GameArchiveRestoreFailureCode.PROVIDER_STATE_CHANGED,
                            GameArchiveRestoreStage.VERSION_LOOKUP
                        )
                }
            }
            // This downloader serves only the two metadata objects. It reports to the
            // constructor's observer and has neither a byte counter nor a phase callback.
            val downloader = ResumableArchiveObjectDownloader(
                provider = provider,
                checkpoints = checkpoints,
                observer = observer,
                nowEpochMillis = nowEpochMillis,
                timingObserver = timingObserver
            )
            // The manifest is capped at 16 * 1024 * 1024 = 16,777,216 bytes. A larger or empty
            // remote object fails as METADATA_INVALID before staging is opened.
            val manifestBytes = when (
                val result = downloadMetadata(
                    request = request,
                    downloader = downloader,
                    remoteObject = candidate.manifestObject,
                    modelDigest = manifestSha256,
                    kind = ArchiveRestoreStagingKind.MANIFEST,
                    stage = GameArchiveRestoreStage.MANIFEST,
                    maximumBytes = 16 * 1024 * 1024
                )
            ) {
                is MetadataRestore.Ok -> result.bytes
                is MetadataRestore.Error -> return result.failure
            }
            // Decoding checks the backup and game ids. An IllegalArgumentException here becomes
            // METADATA_INVALID at MANIFEST instead of reaching the outer catch, which would report
            // INVALID_REQUEST.
            val manifest = try {
                ArchiveManifestJson.decode(
                    bytes = manifestBytes,
                    expectedBackupId = request.backupId,
                    expectedGameId = request.card.index.gameId
                )
            } catch (_: IllegalArgumentException) {
                return fail(
                    GameArchiveRestoreFailureCode.METADATA_INVALID,
                    GameArchiveRestoreStage.MANIFEST
                )
            }
            // The completion record is capped at 64 * 1024 = 65,536 bytes and is fetched only
            // after the manifest has decoded.
            val completionBytes = when (
                val result = downloadMetadata(
                    request = request,
                    downloader = downloader,
                    remoteObject = candidate.completionObject,
                    modelDigest = completionSha256,
                    kind = ArchiveRestoreStagingKind.COMPLETION,
                    stage = GameArchiveRestoreStage.COMPLETION,
                    maximumBytes = 64 * 1024
                )
            ) {
                is MetadataRestore.Ok -> result.bytes
                is MetadataRestore.Error -> return result.failure
            }
            // The completion is decoded against the manifest digest from the index, as well as
            // against the backup and game ids.
            val completion = try {
                GameArchiveCompletionJson.decode(
                    bytes = completionBytes,
                    expectedBackupId = request.backupId,
                    expectedGameId = request.card.index.gameId,
                    expectedManifestSha256 = manifestSha256
                )
            } catch (_: IllegalArgumentException) {
                return fail(
                    GameArchiveRestoreFailureCode.METADATA_INVALID,
                    GameArchiveRestoreStage.COMPLETION
                )
            }
            // The completion must agree with the decoded manifest on its digest, object count and
            // total stored bytes. For example, a completion stating 12 objects against a manifest
            // listing 11 fails here, before any object is downloaded.
            if (completion.manifestModelDigest != manifest.manifestSha256 ||
                completion.objectCount != manifest.objects.size ||
                completion.storedBytes != manifest.declaredStoredBytes
            ) {
                return fail(
                    GameArchiveRestoreFailureCode.METADATA_INVALID,
                    GameArchiveRestoreStage.COMPLETION
                )
            }
            // PREPARING_FILES is reported with the default object index 0.
            reportPhase(manifest, GameArchiveRestoreProgressPhase.PREPARING_FILES)
            // Only materializers that also implement IncrementalGameArchiveMaterializationPort get
            // a session. For them each object is applied as soon as it is verified; otherwise
            // every object is passed at commit time.
            val incremental = request.materializer as? IncrementalGameArchiveMaterializationPort
            // A Failed open ends execute through the non-local return inside let, before any
            // object is downloaded.
            val incrementalSession = incremental?.let { port ->
                when (
                    val opened = port.openIncremental(
                        GameArchiveIncrementalMaterializationRequest(request.restoreTaskId, manifest)
                    )
                ) {
                    is GameArchiveIncrementalMaterializationOpenResult.Ready -> opened.session
                    is GameArchiveIncrementalMaterializationOpenResult.Failed ->
                        return materializationFailure(opened.code, opened.retryable)
                }
            }
            // Holds verified objects by id, in manifest order. An id repeated in the manifest
            // replaces the earlier entry here, although both objects are still downloaded and,
            // with a session, both are applied.
            val stored = LinkedHashMap<ArchiveObjectId, VerifiedStoredArchiveObject>()
            // The sum of the stored sizes of objects verified so far; it is never allowed above
            // the declared total.
            var confirmedArchivePayloadBytes = 0L
            // Shared with PayloadProgressObserver and downloadObject. It starts at 0, holds the
            // confirmed byte count during a non-prefetch download, and is null between downloads
            // and during a prefetch.
            val activeDownloadPrefix = Ref.ObjectRef<Long?>().apply { element = 0L }
            // The index of the object being downloaded. The phase callback below reads it, so each
            // phase event names the current object.
            val activeDownloadIndex = Ref.IntRef()
            val totalArchivePayloadBytes = manifest.declaredStoredBytes
            // The payload observer receives this executor, the shared prefix holder and the
            // declared stored total.
            val payloadProgress = PayloadProgressObserver(this, activeDownloadPrefix, totalArchivePayloadBytes)
            // Unlike the metadata downloader, this one forwards newly downloaded byte counts and
            // maps each download phase onto a restore phase for the current object.
            val payloadDownloader = ResumableArchiveObjectDownloader(
                provider = provider,
                checkpoints = checkpoints,
                observer = payloadProgress,
                nowEpochMillis = nowEpochMillis,
                timingObserver = timingObserver,
                onNewDownloadedBytes = onNewDownloadedBytes
            ) { phase ->
                reportPhase(
                    manifest,
                    when (phase) {
                        ArchiveObjectDownloadPhase.CHECKING_LOCAL_DATA ->
                            GameArchiveRestoreProgressPhase.CHECKING_OBJECT

                        ArchiveObjectDownloadPhase.TRANSFERRING ->
                            GameArchiveRestoreProgressPhase.DOWNLOADING_OBJECT

                        ArchiveObjectDownloadPhase.VERIFYING ->
                            GameArchiveRestoreProgressPhase.VERIFYING_OBJECT
                    },
                    activeDownloadIndex.element
                )
            }

            // Objects are downloaded one after another in manifest order. The block yields the
            // first failure, or null once every object is verified and applied, and a non-null
            // value is returned from execute.
            coroutineScope<GameArchiveRestoreResult.Failed?> {
                for ((objectIndex, item) in manifest.objects.withIndex()) {
                    // This try catches only the space exception, so that the failure can carry the
                    // object id. Any other exception leaves the loop and reaches execute's outer
                    // catches.
                    val downloaded = try {
                        downloadObject(
                            nextIndex = objectIndex,
                            next = item,
                            prefetch = false,
                            activeDownloadIndex = activeDownloadIndex,
                            activeDownloadPrefix = activeDownloadPrefix,
                            confirmedSoFar = confirmedArchivePayloadBytes,
                            request = request,
                            payloadDownloader = payloadDownloader
                        )
                    } catch (space: ArchiveRestoreStorageSpaceRequiredException) {
                        // Running out of staging space for an object is reported at
                        // ARCHIVE_OBJECT, with that object's id, and is retryable.
                        return@coroutineScope stagingSpaceFailure(item.objectId, space.space)
                    } finally {
                        // Clearing the prefix after every object, whether the download returned or
                        // threw, leaves no stale offset between objects or after the loop.
                        activeDownloadPrefix.element = null
                    }
                    when (downloaded) {
                        is ArchiveObjectRestoreDownload.Failed -> return@coroutineScope downloaded.failure

                        is ArchiveObjectRestoreDownload.Verified -> {
                            val object_ = downloaded.object_
                            // For example, with a total of 1,000, 900 already confirmed and an
                            // item of 150, min(1000, 1050) gives 1,000. Object sizes that sum past
                            // the declared total therefore cannot push progress above it.
                            confirmedArchivePayloadBytes = minOf(
                                totalArchivePayloadBytes,
                                confirmedArchivePayloadBytes + item.storedSizeBytes
                            )
                            stored[item.objectId] = object_
                            val session = incrementalSession
                            if (session != null) {
                                // With a session, the object is applied right after it is
                                // verified. A Failed result stops the loop, and later objects are
                                // never downloaded.
                                val verified = session.applyObject(object_)
                                if (verified is GameArchiveObjectMaterializationResult.Failed) {
                                    return@coroutineScope materializationFailure(
                                        verified.code,
                                        verified.retryable
                                    )
                                }
                            }
                        }
                    }
                }
                null
            }?.let { return it }
            // This runs once, after every object is verified and before anything is committed. A
            // false result fails as COMMIT_NOT_AUTHORIZED, which is not retryable.
            if (!beforeMaterialization()) {
                return fail(
                    GameArchiveRestoreFailureCode.COMMIT_NOT_AUTHORIZED,
                    GameArchiveRestoreStage.MATERIALIZATION
                )
            }
            // COMMITTING is reported with an object index equal to the object count, which is one
            // past the last index.
            reportPhase(
                manifest,
                GameArchiveRestoreProgressPhase.COMMITTING,
                manifest.objects.size
            )
            // NonCancellable keeps a cancellation of the surrounding coroutine from interrupting
            // the commit or the full materialization once it has started.
            val committed = withContext(NonCancellable) {
                val activeIncremental = incrementalSession
                if (activeIncremental != null) {
                    activeIncremental.commit()
                } else {
                    // Without a session, every object collected in stored is passed in a single
                    // request.
                    request.materializer.materialize(
                        GameArchiveMaterializationRequest(
                            restoreTaskId = request.restoreTaskId,
                            manifest = manifest,
                            storedObjects = stored
                        )
                    )
                }
            }
            val receipt = when (committed) {
                is GameArchiveMaterializationResult.Completed -> committed.receipt
                is GameArchiveMaterializationResult.Failed ->
                    return materializationFailure(committed.code, committed.retryable)
            }
            // The receipt must echo the manifest digest, the number of files and their declared
            // total bytes. Any mismatch fails as METADATA_INVALID at MATERIALIZATION, even though
            // the commit has already run.
            if (receipt.manifestDigest != manifest.manifestSha256 ||
                receipt.restoredFileCount != manifest.files.size ||
                receipt.restoredFileBytes != manifest.declaredFileBytes
            ) {
                return fail(
                    GameArchiveRestoreFailureCode.METADATA_INVALID,
                    GameArchiveRestoreStage.MATERIALIZATION
                )
            }
            // Staging is cleaned only after an incremental commit, again under NonCancellable. A
            // false result turns the restore into a retryable LOCAL_IO failure, even though the
            // files were committed.
            if (incrementalSession != null) {
                val cleaned = withContext(NonCancellable) {
                    request.staging.cleanupTask(request.restoreTaskId)
                }
                if (!cleaned) {
                    return materializationFailure(
                        GameArchiveMaterializationFailureCode.LOCAL_IO,
                        retryable = true
                    )
                }
            }
            // On the non-incremental path the staging was not cleaned here, and the stored objects
            // are returned with the result.
            GameArchiveRestoreResult.Restored(
                manifest = manifest,
                completion = completion,
                receipt = receipt,
                storedObjects = stored
            )
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown first. java.util.concurrent.CancellationException is an
            // IllegalStateException, so without this catch the general Exception catch below would
            // turn it into a LOCAL_IO failure.
            throw cancelled
        } catch (staging: ArchiveRestoreStorageSpaceRequiredException) {
            // A space exception raised outside the object loop, for example while staging
            // metadata, is reported at MATERIALIZATION without an object id.
            stagingSpaceFailure(staging.space)
        } catch (_: IllegalArgumentException) {
            // Any IllegalArgumentException not caught by the decode steps, wherever it is thrown,
            // is reported as INVALID_REQUEST at VERSION_LOOKUP.
            invalid(GameArchiveRestoreStage.VERSION_LOOKUP)
        } catch (_: Exception) {
            // Every other exception is reported as a retryable LOCAL_IO materialization failure.
            materializationFailure(
                code = GameArchiveMaterializationFailureCode.LOCAL_IO,
                retryable = true
            )
        }
    }

    // Staging request for a stored archive object, addressed by its content digest.
    private fun GameArchiveRestoreRequest.stagingRequest(item: ArchiveObject): ArchiveRestoreStagingRequest =
        ArchiveRestoreStagingRequest(
            restoreTaskId = restoreTaskId,
            kind = ArchiveRestoreStagingKind.STORED_OBJECT,
            objectKey = GameArchiveLayoutV1.archiveObject(item.storedSha256),
            sizeBytes = item.storedSizeBytes,
            sha256 = item.storedSha256
        )

    // Looks up, stages and downloads one manifest object, checking its size before the transfer.
    // Failures return as ArchiveObjectRestoreDownload.Failed carrying the object id, while
    // exceptions from staging or the downloader are thrown to the caller.
    internal suspend fun downloadObject(
        nextIndex: Int,
        next: ArchiveObject,
        prefetch: Boolean,
        activeDownloadIndex: Ref.IntRef,
        activeDownloadPrefix: Ref.ObjectRef<Long?>,
        confirmedSoFar: Long,
        request: GameArchiveRestoreRequest,
        payloadDownloader: ResumableArchiveObjectDownloader,
    ): ArchiveObjectRestoreDownload {
        val item = next
        // These are set before the download so that phase callbacks and progress offsets
        // refer to this object; a prefetch reports no whole-archive progress.
        activeDownloadIndex.element = nextIndex
        activeDownloadPrefix.element = if (prefetch) null else confirmedSoFar
        // The remote key is derived from the stored digest, so objects with equal stored content
        // share one remote key.
        val remoteKey = GameArchiveLayoutV1.archiveObject(item.storedSha256)
        // The request context, and the task id below, are built from the same restore inputs plus
        // this key and digest.
        val requestContext = request.context(remoteKey, item.storedSha256)
        // A provider failure keeps its retryable flag, while Missing becomes OBJECT_MISSING, which
        // is not retryable.
        val remote = when (val result = provider.query(
            RemoteArchiveQuery(
                context = requestContext,
                objectKey = remoteKey,
                scope = request.scope
            )
        )) {
            is ProviderCallResult.Failure -> return ArchiveObjectRestoreDownload.Failed(
                providerFailure(
                    GameArchiveRestoreStage.ARCHIVE_OBJECT,
                    result.failure,
                    item.objectId
                )
            )
            is ProviderCallResult.Success -> when (val value = result.value) {
                RemoteArchiveQueryResult.Missing -> return ArchiveObjectRestoreDownload.Failed(
                    fail(
                        GameArchiveRestoreFailureCode.OBJECT_MISSING,
                        GameArchiveRestoreStage.ARCHIVE_OBJECT,
                        item.objectId
                    )
                )
                is RemoteArchiveQueryResult.Found -> value.remoteObject
            }
        }
        // The remote size must equal the manifest's stored size exactly. A mismatch fails before a
        // staging target is opened.
        if (remote.sizeBytes != item.storedSizeBytes) {
            return ArchiveObjectRestoreDownload.Failed(
                fail(
                    GameArchiveRestoreFailureCode.METADATA_INVALID,
                    GameArchiveRestoreStage.ARCHIVE_OBJECT,
                    item.objectId
                )
            )
        }
        // The staging target is keyed and sized from the manifest entry, not from the remote
        // object.
        val target = request.staging.open(request.stagingRequest(item))
        // The manifest's stored digest is given to the downloader as the expected hash.
        val downloaded = payloadDownloader.execute(
            ResumableArchiveDownloadRequest(
                taskId = request.taskId(remoteKey, item.storedSha256),
                scope = request.scope,
                context = requestContext,
                remoteObject = remote,
                expectedSha256 = item.storedSha256,
                target = target
            )
        )
        when (downloaded) {
            is ResumableArchiveObjectResult.Failed -> return ArchiveObjectRestoreDownload.Failed(
                transferFailure(
                    GameArchiveRestoreStage.ARCHIVE_OBJECT,
                    downloaded.failure,
                    item.objectId
                )
            )
            is ResumableArchiveObjectResult.Verified -> Unit
        }
        // The verified object pairs the manifest entry with the remote object returned by the
        // downloader, not the one from the query, and with the staging target that holds the
        // bytes.
        return ArchiveObjectRestoreDownload.Verified(
            VerifiedStoredArchiveObject(item, downloaded.remoteObject, target)
        )
    }

    // Fetches one metadata object into staging and reads it back whole. The caller's digest from
    // the index serves as both the staging hash and the expected download hash.
    private suspend fun downloadMetadata(
        request: GameArchiveRestoreRequest,
        downloader: ResumableArchiveObjectDownloader,
        remoteObject: RemoteArchiveObject,
        modelDigest: Sha256Digest,
        kind: ArchiveRestoreStagingKind,
        stage: GameArchiveRestoreStage,
        maximumBytes: Int
    ): MetadataRestore {
        // Sizes outside 1..maximumBytes fail at once, so zero-size objects are rejected. The upper
        // bound also keeps the later toInt conversion in range.
        if (remoteObject.sizeBytes !in 1L..maximumBytes.toLong()) {
            return MetadataRestore.Error(
                fail(
                    GameArchiveRestoreFailureCode.METADATA_INVALID,
                    stage
                )
            )
        }
        val target = request.staging.open(
            ArchiveRestoreStagingRequest(
                restoreTaskId = request.restoreTaskId,
                kind = kind,
                objectKey = remoteObject.objectKey,
                sizeBytes = remoteObject.sizeBytes,
                sha256 = modelDigest
            )
        )
        val downloaded = downloader.execute(
            ResumableArchiveDownloadRequest(
                taskId = request.taskId(remoteObject.objectKey, modelDigest),
                scope = request.scope,
                context = request.context(remoteObject.objectKey, modelDigest),
                remoteObject = remoteObject,
                expectedSha256 = modelDigest,
                target = target
            )
        )
        if (downloaded is ResumableArchiveObjectResult.Failed) {
            return MetadataRestore.Error(
                transferFailure(stage, downloaded.failure)
            )
        }
        // A null result from readExact is reported as METADATA_INVALID at the caller's stage.
        val bytes = readExact(target, remoteObject.sizeBytes.toInt())
            ?: return MetadataRestore.Error(
                fail(
                    GameArchiveRestoreFailureCode.METADATA_INVALID,
                    stage
                )
            )
        return MetadataRestore.Ok(bytes)
    }

    // The request id and the idempotency key share one digest and differ only in their prefixes.
    private fun GameArchiveRestoreRequest.context(
        remoteObjectKey: PortableRelativePath,
        modelDigest: Sha256Digest
    ): ProviderRequestContext {
        val digest = digest(remoteObjectKey, modelDigest)
        return ProviderRequestContext(
            requestId = ProviderRequestId("request-$digest"),
            idempotencyKey = "restore-$digest"
        )
    }

    // For the same key and digest, the task id string is identical to the idempotency key built by
    // context.
    private fun GameArchiveRestoreRequest.taskId(
        remoteObjectKey: PortableRelativePath,
        modelDigest: Sha256Digest
    ): TransferTaskId = TransferTaskId("restore-" + digest(remoteObjectKey, modelDigest))

    // Combines the restore task id, root request id, root idempotency key, account id, remote key
    // and model digest. Two objects in one restore therefore differ only in the last two inputs.
    private fun GameArchiveRestoreRequest.digest(
        remoteObjectKey: PortableRelativePath,
        modelDigest: Sha256Digest
    ): String = stableTransferDigest(
        restoreTaskId.value,
        rootContext.requestId.value,
        rootContext.idempotencyKey,
        scope.accountOpaqueId,
        remoteObjectKey.value,
        modelDigest.value
    )

    // Invalid requests are never retryable.
    private fun invalid(stage: GameArchiveRestoreStage): GameArchiveRestoreResult.Failed =
        fail(GameArchiveRestoreFailureCode.INVALID_REQUEST, stage)

    // Retryability is copied from the provider failure.
    private fun providerFailure(
        stage: GameArchiveRestoreStage,
        failure: ProviderFailure,
        objectId: ArchiveObjectId? = null
    ): GameArchiveRestoreResult.Failed =
        GameArchiveRestoreResult.Failed(
            GameArchiveRestoreFailure(
                code = GameArchiveRestoreFailureCode.PROVIDER,
                stage = stage,
                objectId = objectId,
                providerFailure = failure,
                retryable = failure.retryable
            )
        )

    // Has the same shape as providerFailure, but wraps a transfer failure and copies its retryable
    // flag.
    private fun transferFailure(
        stage: GameArchiveRestoreStage,
        failure: ArchiveTransferFailure,
        objectId: ArchiveObjectId? = null
    ): GameArchiveRestoreResult.Failed =
        GameArchiveRestoreResult.Failed(
            GameArchiveRestoreFailure(
                code = GameArchiveRestoreFailureCode.TRANSFER,
                stage = stage,
                objectId = objectId,
                transferFailure = failure,
                retryable = failure.retryable
            )
        )

    // Used for incremental open, apply and commit outcomes as well as full materialization. It
    // never carries an object id.
    internal fun materializationFailure(
        code: GameArchiveMaterializationFailureCode,
        retryable: Boolean
    ): GameArchiveRestoreResult.Failed =
        GameArchiveRestoreResult.Failed(
            GameArchiveRestoreFailure(
                code = GameArchiveRestoreFailureCode.MATERIALIZATION,
                stage = GameArchiveRestoreStage.MATERIALIZATION,
                materializationFailure = code,
                retryable = retryable
            )
        )

    // The per-object form: it is staged at ARCHIVE_OBJECT and is always retryable.
    internal fun stagingSpaceFailure(
        objectId: ArchiveObjectId?,
        required: ArchiveRestoreStorageSpaceRequired
    ): GameArchiveRestoreResult.Failed = GameArchiveRestoreResult.Failed(
        GameArchiveRestoreFailure(
            code = GameArchiveRestoreFailureCode.MATERIALIZATION,
            stage = GameArchiveRestoreStage.ARCHIVE_OBJECT,
            objectId = objectId,
            materializationFailure = GameArchiveMaterializationFailureCode.SPACE_REQUIRED,
            storageSpaceRequired = required,
            retryable = true
        )
    )

    // The form with no object, staged at MATERIALIZATION and always retryable.
    private fun stagingSpaceFailure(
        required: ArchiveRestoreStorageSpaceRequired
    ): GameArchiveRestoreResult.Failed = GameArchiveRestoreResult.Failed(
        GameArchiveRestoreFailure(
            code = GameArchiveRestoreFailureCode.MATERIALIZATION,
            stage = GameArchiveRestoreStage.MATERIALIZATION,
            materializationFailure = GameArchiveMaterializationFailureCode.SPACE_REQUIRED,
            storageSpaceRequired = required,
            retryable = true
        )
    )

    // Every failure built here is non-retryable.
    private fun fail(
        code: GameArchiveRestoreFailureCode,
        stage: GameArchiveRestoreStage,
        objectId: ArchiveObjectId? = null
    ): GameArchiveRestoreResult.Failed = GameArchiveRestoreResult.Failed(
        GameArchiveRestoreFailure(
            code = code,
            stage = stage,
            objectId = objectId,
            retryable = false
        )
    )

    // Each event carries the manifest's object count and declared stored bytes along with the
    // phase and object index.
    private fun reportPhase(
        manifest: ArchiveManifest,
        phase: GameArchiveRestoreProgressPhase,
        objectIndex: Int = 0
    ) {
        try {
            onPhaseChanged(
                GameArchiveRestoreProgressEvent(
                    phase = phase,
                    objectIndex = objectIndex,
                    objectCount = manifest.objects.size,
                    totalStoredBytes = manifest.declaredStoredBytes
                )
            )
        } catch (cancelled: CancellationException) {
            // Cancellation raised by the callback is still rethrown, so it cancels the restore.
            throw cancelled
        } catch (_: Exception) {
            // Failures while reporting progress are ignored.
        }
    }

}
