/*
 * Uploads one game backup to a cloud provider in a fixed order: each archive object as the
 * request's object source produces it, then the manifest, then the completion record, then the
 * game index. executeLazy chooses between a sequential loop and a pipelined helper based on
 * lazyObjectConcurrency. Both paths finish in publishMetadata, which chains three uploads through
 * uploadMetadata and uploadRequest. The sequential loop shares mutable Ref counters with emitLazy,
 * the progress observer and the readback callback, so every progress event reads the same totals.
 * Progress, timing and upload notifications run inside runCatching. Failures come back as
 * GameArchivePublishResult.Failed, and only cancellation is rethrown.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.game.CloudArchiveState
import dev.obnofen.core.backup.game.GameArchiveCardIndex
import dev.obnofen.core.backup.game.GameArchiveCardVersion
import dev.obnofen.core.backup.provider.ArchiveByteSource
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.ProviderRequestId
import dev.obnofen.core.backup.provider.RemoteArchiveObject

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.coroutineScope

/**
 * Publishes lazily produced archive objects, then the manifest, the completion record and
 * finally the game index.
 */
class GameArchivePublishExecutor(
    internal val provider: GameArchiveProviderPort,
    internal val checkpoints: ArchiveTransferCheckpointStore,
    internal val observer: ArchiveTransferProgressObserver = ArchiveTransferProgressObserver { },
    internal val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val sourceStillValidBeforeIndexPublication: suspend () -> Boolean = { true },
    /**
     * Checked right before the game index is uploaded; returning false fails the publication
     * with COMMIT_NOT_AUTHORIZED.
     */
    private val beforeIndexPublication: suspend () -> Boolean = { true },
    internal val onRootProgress: ((Long, Long, Int, Int) -> Unit)? = null,
    /**
     * Invoked after each newly uploaded object has been verified; may suspend. Failures are ignored.
     */
    internal val onObjectUploaded: (suspend (Long, Long, Int, Int) -> Unit)? = null,
    internal val timingObserver: ArchiveTransferTimingObserver = ArchiveTransferTimingObserver {},
    internal val onLazyProgress: ((LazyPublishProgressEvent) -> Unit)? = null,
    private val lazyObjectConcurrency: Int = 1,
    internal val readbackSpools: ArchiveReadbackSpoolPort? = null,
) {
    // Only 1 or 2 are accepted; any other value throws IllegalArgumentException at construction,
    // so executeLazy's check for 2 covers every remaining case.
    init {
        require(lazyObjectConcurrency in 1..2)
    }

    // A concurrency of 2 selects the pipelined path, and a concurrency of 1 selects the sequential
    // loop below.
    suspend fun executeLazy(request: LazyGameArchivePublishRequest): GameArchivePublishResult {
        if (lazyObjectConcurrency == 2) {
            return executeLazyPipelined(request)
        }
        return executeLazySequential(request)
    }

    // These require checks throw IllegalArgumentException, which the catch at the bottom turns
    // into INVALID_REQUEST at the MANIFEST stage, so a bad request never reaches the provider.
    private suspend fun executeLazySequential(request: LazyGameArchivePublishRequest): GameArchivePublishResult {
        return try {
            require(request.scope.providerId == provider.providerId)
            require(request.completedAtEpochMillis >= 0L && request.indexRevision > 0L)
            // The new backupId must not already be among the prior versions, because
            // publishMetadata appends a card for it to priorVersions when building the index.
            require(request.priorVersions.none { it.backupId == request.backupId })
            // These boxes are mutated by the loop and read by the local emitLazy, the progress
            // observer and the readback callback, so all of them report from one set of counters.
            val confirmedSoFar = Ref.LongRef()
            val currentIndex = Ref.IntRef()
            val currentObjectSize = Ref.LongRef()
            val publishingMetadata = Ref.BooleanRef()
            // Both maps are filled only after an object is verified, in upload order;
            // verifiedObjects is compared with the final manifest and archived is returned in
            // Published.
            val verifiedObjects = LinkedHashMap<ArchiveObjectId, ArchiveObject>()
            val archived = LinkedHashMap<ArchiveObjectId, RemoteArchiveObject>()

            // Progress reporting never aborts the upload.
            fun emitLazy(
                phase: LazyPublishPhase,
                checkpoint: ArchiveObjectTransferCheckpoint? = null,
                confirmedOverride: Long? = null,
            ) = this@GameArchivePublishExecutor.emitLazy(
                currentIndex, confirmedSoFar, currentObjectSize, phase, checkpoint, confirmedOverride,
            )

            // The observer receives the same Ref boxes plus the publishingMetadata flag, so its
            // events agree with the loop's own emitLazy calls.
            val progress = LazySequentialProgressObserver(
                this@GameArchivePublishExecutor,
                publishingMetadata,
                currentIndex,
                confirmedSoFar,
                currentObjectSize,
            )
            // Holds the latest UPLOAD_OBJECT duration captured by the timing wrapper; the loop
            // reads and resets it once per uploaded object.
            val objectMillis = AtomicLong()
            val uploader = ResumableArchiveObjectUploader(
                provider = provider,
                checkpoints = checkpoints,
                observer = progress,
                nowEpochMillis = nowEpochMillis,
                timingObserver = ArchiveTransferTimingObserver { event ->
                    if (event.stage == ArchiveTransferTimingStage.UPLOAD_OBJECT) {
                        objectMillis.set(event.durationMillis)
                    }
                    // Forwarding to the caller's timing observer is wrapped so that a throwing
                    // observer cannot fail the upload.
                    runCatching { timingObserver.recorded(event) }
                },
                onRemoteReadbackStarted = {
                    if (!publishingMetadata.element) {
                        // Readback events are suppressed once metadata publishing starts. While
                        // objects upload, the whole current object size is reported as that
                        // object's confirmed bytes.
                        emitLazy(LazyPublishPhase.REMOTE_READBACK, confirmedOverride = currentObjectSize.element)
                    }
                },
                readbackSpools = readbackSpools,
            )
            // The loop ends when prepareNext returns null or when the index reaches
            // MAX_LAZY_OBJECTS; the require after the loop rejects the second case.
            while (currentIndex.element < MAX_LAZY_OBJECTS) {
                // The size is reset before encoding, so ENCODING events show no bytes for an
                // object that does not exist yet.
                currentObjectSize.element = 0L
                emitLazy(LazyPublishPhase.ENCODING)
                // The expected index is passed in, and null means the source has no more objects.
                val prepared = request.objects.prepareNext(currentIndex.element) ?: break
                val item = prepared.archiveObject
                val source = prepared.storedSource
                currentObjectSize.element = item.storedSizeBytes
                emitLazy(LazyPublishPhase.UPLOADING)
                // The produced bytes must match the declared stored size and SHA-256; a mismatch
                // returns SOURCE_MISSING for this object before anything is uploaded.
                if (source.sizeBytes != item.storedSizeBytes || source.sha256 != item.storedSha256) {
                    return sourceFailure(item.objectId)
                }
                // An id seen earlier in this run is not uploaded again. It is reported with zero
                // network time and advances the index, but it leaves confirmedSoFar unchanged and
                // fires neither onRootProgress nor onObjectUploaded.
                val existing = verifiedObjects[item.objectId]
                if (existing != null) {
                    // A repeated object must be identical to the one already uploaded.
                    if (existing != item) return sourceFailure(item.objectId)
                    request.objects.observeObjectNetworkMillis(
                        expectedObjectIndex = currentIndex.element,
                        durationMillis = 0L,
                    )
                    request.objects.objectVerified(item.objectId)
                    currentIndex.element += 1
                    currentObjectSize.element = 0L
                    emitLazy(LazyPublishPhase.ENCODING)
                    continue
                }
                // The object key comes from GameArchiveLayoutV1.archiveObject using the stored
                // SHA-256. The base request is then copied to attach the archive object and the
                // request's decoder.
                val result = uploader.execute(
                    uploadRequest(
                        request.publicationTaskId,
                        request.scope,
                        request.rootContext,
                        GameArchiveLayoutV1.archiveObject(item.storedSha256),
                        source,
                    ).copy(
                        archiveObject = item,
                        decoder = request.decoder,
                    ),
                )
                // The first failed object ends the whole publication as TRANSFER at ARCHIVE_OBJECT
                // with that object's id, and no metadata is uploaded.
                if (result is ResumableArchiveObjectResult.Failed) {
                    return transferFailure(
                        GameArchivePublishStage.ARCHIVE_OBJECT,
                        result.failure,
                        item.objectId,
                    )
                }
                // Any result that is not Failed is cast to Verified, and its remote handle is kept
                // for the final Published result.
                archived[item.objectId] = (result as ResumableArchiveObjectResult.Verified).remoteObject
                verifiedObjects[item.objectId] = item
                // addExact throws ArithmeticException on overflow, which ends as INVALID_REQUEST.
                // For example, after objects of 100 and 250 stored bytes, confirmedSoFar is 350.
                confirmedSoFar.element = Math.addExact(confirmedSoFar.element, item.storedSizeBytes)
                // getAndSet clears the captured duration, so the next object cannot inherit this
                // object's timing.
                request.objects.observeObjectNetworkMillis(currentIndex.element, objectMillis.getAndSet(0L))
                request.objects.objectVerified(item.objectId)
                currentIndex.element += 1
                currentObjectSize.element = 0L
                emitLazy(LazyPublishPhase.ENCODING)
                // Completed and total are both reported as the confirmed bytes and the object
                // count; after the example above, this is (350, 350, 2, 2).
                runCatching {
                    onRootProgress?.invoke(confirmedSoFar.element, confirmedSoFar.element, currentIndex.element, currentIndex.element)
                }
                runCatching {
                    onObjectUploaded?.invoke(confirmedSoFar.element, confirmedSoFar.element, currentIndex.element, currentIndex.element)
                }
            }
            // This check fails only when the loop stopped at the bound rather than through
            // prepareNext returning null.
            require(currentIndex.element < MAX_LAZY_OBJECTS) { "Too many archive objects" }
            // The manifest is built only after every object is verified, and it must name the same
            // backup and game as the request.
            val manifest = request.objects.finishManifest()
            require(manifest.backupId == request.backupId && manifest.gameId == request.gameId)
            // Map equality ignores order but requires exactly the same ids with equal objects, so
            // an extra, missing or altered entry fails the publication.
            require(manifest.objects.associateBy { it.objectId } == verifiedObjects) {
                "Final manifest differs from verified objects"
            }
            // The flag is set before any metadata upload so the readback callback stops emitting
            // REMOTE_READBACK for the small metadata objects.
            publishingMetadata.element = true
            emitLazy(LazyPublishPhase.PUBLISHING_METADATA)
            // A veto here returns COMMIT_NOT_AUTHORIZED at the MANIFEST stage before any metadata
            // is uploaded.
            if (!request.beforeManifestPublication(manifest)) {
                return GameArchivePublishResult.Failed(
                    GameArchivePublishFailure(
                        code = GameArchivePublishFailureCode.COMMIT_NOT_AUTHORIZED,
                        stage = GameArchivePublishStage.MANIFEST,
                    ),
                )
            }
            // The lazy request is repackaged as a GameArchivePublishRequest carrying the finished
            // manifest, so the shared publishMetadata can run unchanged.
            val root = GameArchivePublishRequest(
                request.publicationTaskId,
                request.scope,
                request.rootContext,
                manifest,
                request.displayName,
                request.indexRevision,
                request.completedAtEpochMillis,
                LazySequentialRootSource,
                request.priorVersions,
                request.validatedArtwork,
            )
            // The callback re-emits PUBLISHING_METADATA before each of the three metadata uploads.
            publishMetadata(root, uploader, archived) {
                emitLazy(LazyPublishPhase.PUBLISHING_METADATA)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // reported as INVALID_REQUEST.
            throw error
        } catch (e: Exception) {
            // Every other exception, whether from a require, addExact, the object source or the
            // provider, maps to INVALID_REQUEST at the MANIFEST stage, wherever it was thrown.
            GameArchivePublishResult.Failed(
                GameArchivePublishFailure(
                    code = GameArchivePublishFailureCode.INVALID_REQUEST,
                    stage = GameArchivePublishStage.MANIFEST,
                ),
            )
        }
    }

    // Progress reporting never aborts the upload.
    internal fun emitLazy(
        currentIndex: Ref.IntRef,
        confirmedSoFar: Ref.LongRef,
        currentObjectSize: Ref.LongRef,
        phase: LazyPublishPhase,
        checkpoint: ArchiveObjectTransferCheckpoint? = null,
        confirmedOverride: Long? = null,
    ) {
        // The current object's confirmed bytes come from the override first, then the checkpoint,
        // otherwise 0. With 350 bytes already confirmed and a checkpoint at 40,
        // confirmedStoredBytes is 390.
        val currentConfirmed = confirmedOverride ?: checkpoint?.confirmedBytes ?: 0L
        // A throwing listener or an overflowing sum only drops this event.
        runCatching {
            // completedObjects and currentObjectIndex are both the current index, because every
            // object before it has been verified.
            onLazyProgress?.invoke(
                LazyPublishProgressEvent(
                    phase = phase,
                    completedObjects = currentIndex.element,
                    currentObjectIndex = currentIndex.element,
                    confirmedStoredBytes = Math.addExact(confirmedSoFar.element, currentConfirmed),
                    currentObjectConfirmedBytes = currentConfirmed,
                    currentObjectSizeBytes = currentObjectSize.element,
                    checkpointPhase = checkpoint?.phase
                        ?: if (phase == LazyPublishPhase.REMOTE_READBACK) {
                            // A REMOTE_READBACK event that carries no checkpoint is reported with
                            // the VERIFYING checkpoint phase.
                            ArchiveObjectTransferPhase.VERIFYING
                        } else {
                            null
                        },
                ),
            )
        }
    }

    // The pipelined path overlaps the next object's encoding with the current upload.
    private suspend fun executeLazyPipelined(request: LazyGameArchivePublishRequest): GameArchivePublishResult =
        coroutineScope { LazyPipelinedPublish(request, this@GameArchivePublishExecutor).run(this) }

    // Uploads the manifest, then the completion record, then the index, returning at the first
    // failure so later records are never written. The completion record and the index card carry
    // the SHA-256 of the exact bytes uploaded for the earlier records.
    internal suspend fun publishMetadata(
        request: GameArchivePublishRequest,
        uploader: ResumableArchiveObjectUploader,
        archived: Map<ArchiveObjectId, RemoteArchiveObject>,
        beforeMetadataStage: (() -> Unit)?,
    ): GameArchivePublishResult {
        // The manifest is encoded once, so the uploaded bytes and the hash stored in the
        // completion and the card come from the same source.
        val manifestSource = ByteArrayArchiveSource(ArchiveManifestJson.encode(request.manifest))
        beforeMetadataStage?.invoke()
        val manifestRemote = when (
            val manifestUpload = uploadMetadata(
                uploader,
                request,
                manifestKey = GameArchiveLayoutV1.backupManifest(request.manifest.backupId),
                source = manifestSource,
                stage = GameArchivePublishStage.MANIFEST,
            )
        ) {
            is MetadataUpload.Ok -> manifestUpload.remote
            is MetadataUpload.Error -> return manifestUpload.result
        }
        // The completion record binds the manifest's object hash and the request's completion
        // time.
        val completion = GameArchiveCompletionRecord.create(
            manifest = request.manifest,
            manifestObjectSha256 = manifestSource.sha256,
            completedAtEpochMillis = request.completedAtEpochMillis,
        )
        val completionSource = ByteArrayArchiveSource(GameArchiveCompletionJson.encode(completion))
        beforeMetadataStage?.invoke()
        val completionRemote = when (
            val completionUpload = uploadMetadata(
                uploader,
                request,
                manifestKey = GameArchiveLayoutV1.backupCompletion(request.manifest.backupId),
                source = completionSource,
                stage = GameArchivePublishStage.COMPLETION,
            )
        ) {
            is MetadataUpload.Ok -> completionUpload.remote
            is MetadataUpload.Error -> return completionUpload.result
        }
        // The new card is marked RESTORABLE and records the manifest's declared stored bytes along
        // with both metadata hashes.
        val card = GameArchiveCardVersion(
            backupId = request.manifest.backupId,
            state = CloudArchiveState.RESTORABLE,
            storedBytes = request.manifest.declaredStoredBytes,
            updatedAtEpochMillis = request.completedAtEpochMillis,
            manifestSha256 = manifestSource.sha256,
            completionSha256 = completionSource.sha256,
        )
        // The index lists the prior versions followed by the new card, under the request's
        // revision number.
        val index = GameArchiveCardIndex.create(request.manifest.gameId, request.displayName, request.indexRevision,
            request.priorVersions + card, request.validatedArtwork)
        val indexSource = ByteArrayArchiveSource(GameArchiveCardIndexJson.encode(index))
        // Both checks run after the manifest and completion have been uploaded but before the
        // index; if either returns false, the index is not uploaded.
        if (!sourceStillValidBeforeIndexPublication()) {
            return GameArchivePublishResult.Failed(GameArchivePublishFailure(
                code = GameArchivePublishFailureCode.SOURCE_MISSING,
                stage = GameArchivePublishStage.GAME_INDEX,
            ))
        }
        if (!beforeIndexPublication()) {
            return GameArchivePublishResult.Failed(GameArchivePublishFailure(
                code = GameArchivePublishFailureCode.COMMIT_NOT_AUTHORIZED,
                stage = GameArchivePublishStage.GAME_INDEX,
            ))
        }
        beforeMetadataStage?.invoke()
        return when (
            val indexUpload = uploadMetadata(
                uploader,
                request,
                manifestKey = GameArchiveLayoutV1.gameIndex(request.manifest.gameId),
                source = indexSource,
                stage = GameArchivePublishStage.GAME_INDEX,
            )
        ) {
            is MetadataUpload.Ok -> GameArchivePublishResult.Published(index, completion, archived, manifestRemote,
                completionRemote, indexUpload.remote)
            is MetadataUpload.Error -> indexUpload.result
        }
    }

    // Maps the uploader's result to MetadataUpload, turning a failed transfer into TRANSFER at the
    // given stage. The manifestKey parameter carries the key for all three metadata records.
    private suspend fun uploadMetadata(
        uploader: ResumableArchiveObjectUploader,
        request: GameArchivePublishRequest,
        manifestKey: dev.obnofen.core.backup.PortableRelativePath,
        source: ArchiveByteSource,
        stage: GameArchivePublishStage,
    ): MetadataUpload = when (
        val result = uploader.execute(
            uploadRequest(request, manifestKey, source),
        )
    ) {
        is ResumableArchiveObjectResult.Verified -> MetadataUpload.Ok(result.remoteObject)
        is ResumableArchiveObjectResult.Failed -> MetadataUpload.Error(transferFailure(stage, result.failure))
    }

    // This overload unpacks the task id, scope and root context from the eager request.
    private fun uploadRequest(
        request: GameArchivePublishRequest,
        key: dev.obnofen.core.backup.PortableRelativePath,
        source: ArchiveByteSource,
    ): ResumableArchiveUploadRequest =
        uploadRequest(request.publicationTaskId, request.scope, request.rootContext, key, source)

    // All identifiers for one upload derive from a digest of the publication task, root request
    // id, idempotency key, account id, key and content hash, so changing any of these yields
    // different ids.
    internal fun uploadRequest(
        publicationTaskId: TransferTaskId,
        scope: ProviderArchiveScope,
        rootContext: ProviderRequestContext,
        key: dev.obnofen.core.backup.PortableRelativePath,
        source: ArchiveByteSource,
    ): ResumableArchiveUploadRequest {
        val digest = stableTransferDigest(
            publicationTaskId,
            rootContext.requestId,
            rootContext.idempotencyKey,
            scope.accountOpaqueId,
            key,
            source.sha256,
        )
        // The same archive- string serves as the task id and as the request context's second
        // value.
        val id = "archive-$digest"
        return ResumableArchiveUploadRequest(
            taskId = TransferTaskId(id),
            scope = scope,
            context = ProviderRequestContext(
                ProviderRequestId("request-$digest"),
                id,
            ),
            localBindingId = "source-$digest",
            objectKey = key,
            source = source,
        )
    }

    // Reports bytes that do not match their declared object as SOURCE_MISSING at the
    // archive-object stage, tagged with the object id.
    internal fun sourceFailure(objectId: ArchiveObjectId): GameArchivePublishResult.Failed = GameArchivePublishResult.Failed(
        GameArchivePublishFailure(
            code = GameArchivePublishFailureCode.SOURCE_MISSING,
            stage = GameArchivePublishStage.ARCHIVE_OBJECT,
            objectId = objectId,
        ),
    )

    // Wraps an uploader failure as TRANSFER, keeping the stage, the optional object id and the
    // underlying failure.
    internal fun transferFailure(
        stage: GameArchivePublishStage,
        failure: ArchiveTransferFailure,
        objectId: ArchiveObjectId? = null,
    ): GameArchivePublishResult.Failed = GameArchivePublishResult.Failed(
        GameArchivePublishFailure(
            code = GameArchivePublishFailureCode.TRANSFER,
            stage = stage,
            objectId = objectId,
            transferFailure = failure,
        ),
    )

    private companion object {
        // Upper bound on object count per lazy publication; reaching it fails the sequential path
        // through the require after the loop.
        private const val MAX_LAZY_OBJECTS = 1_000_000
    }
}
