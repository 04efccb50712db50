/*
 * Publishes a game archive whose objects are produced one index at a time. Each object is uploaded
 * in a background coroutine and confirmed strictly in index order. Once the current object's
 * remote readback has begun and its upload is still running, the next slot is prepared and its
 * upload started, so two transfers can overlap. Progress state is shared with the observers and
 * with emitPipelined under eventLock. After the last slot, the finished manifest is checked
 * against the verified objects and gated by beforeManifestPublication, and then metadata is
 * published with the collected remote objects. Every exit path cancels and joins the uploads still
 * registered.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.provider.RemoteArchiveObject
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal class LazyPipelinedPublish(
    private val request: LazyGameArchivePublishRequest,
    private val executor: GameArchivePublishExecutor,
) {
    /**
     * Guards partialByIndex, committedStoredBytes and completedPrefix, which the upload coroutines
     * and observers also update.
     */
    private val eventLock = Any()
    /**
     * Bytes confirmed so far for each object index that is not yet committed. confirmSlot moves an
     * entry's weight into committedStoredBytes.
     */
    private val partialByIndex = mutableMapOf<Int, Long>()
    /**
     * Number of leading indexes already confirmed, which is also the index of the next slot to
     * confirm.
     */
    private val completedPrefix = Ref.IntRef()
    private val committedStoredBytes = Ref.LongRef()
    /**
     * Every object id seen by prepareSlot, including ones whose upload has not finished. A
     * repeated id with an equal object becomes an upload-free slot.
     */
    private val knownRecords = mutableMapOf<ArchiveObjectId, ArchiveObject>()
    /**
     * Maps a stored SHA-256 to the first object carrying it, so two different objects cannot share
     * one stored hash.
     */
    private val knownKeys = mutableMapOf<Sha256Digest, ArchiveObject>()
    /**
     * Filled only by confirmSlot for uploaded objects. It must equal the final manifest's objects
     * keyed by id.
     */
    private val verifiedObjects = mutableMapOf<ArchiveObjectId, ArchiveObject>()
    /**
     * Remote results by object id. Duplicate slots resolve through this map, and publishMetadata
     * receives it.
     */
    private val archived = mutableMapOf<ArchiveObjectId, RemoteArchiveObject>()

    // 成功・失敗・例外のいずれでも、まだ開いている送信をここから回収します。
    private val activeUploads = mutableSetOf<Deferred<ResumableArchiveObjectResult>>()

    /**
     * Any Throwable, cancellation included, reaches the catch below, cancels outstanding uploads
     * and is rethrown.
     */
    suspend fun run(scope: CoroutineScope): GameArchivePublishResult { return try {
        require(request.scope.providerId == executor.provider.providerId)
        require(request.completedAtEpochMillis >= 0 && request.indexRevision > 0)
        // A null priorVersions yields null, which is not false, so the requirement fails. The list
        // must be present and must not contain this backupId.
        require(request.priorVersions?.any { it.backupId == request.backupId } == false)
        var slot = prepareSlot(0, scope)
        while (slot != null) {
            // ローカル読み戻しの準備ができるまで待ちます。
            slot.readbackOrDone?.await()
            // Limits slots to indexes 0 through 999,998. The check runs after prepareSlot has
            // already launched the upload, so the catch must cancel it.
            require(slot.index + 1 < 1_000_000) {
                "Too many archive objects"
            }
            // 送信中なら次のスロットを先に準備してから、今回の送信を確定します。
            val overlapping = slot.upload?.isCompleted == false
            val next = if (overlapping) prepareSlot(slot.index + 1, scope) else null
            confirmSlot(slot, scope)?.let {
                cancelUnfinished()
                return it
            }
            slot = if (overlapping) next else prepareSlot(slot.index + 1, scope)
        }
        val manifest = request.objects.finishManifest()
        // 最終マニフェストが要求と検証済みオブジェクトに一致することを確認します。
        require(
            manifest.backupId == request.backupId &&
                manifest.gameId == request.gameId
        )
        require(
            manifest.objects.associateBy { it.objectId } == verifiedObjects
        ) { "Final manifest differs from verified objects" }
        emit(LazyPublishPhase.PUBLISHING_METADATA, completedPrefix.element)
        // A false answer ends the publish before any metadata is written, and uploads still
        // running are cancelled.
        if (!request.beforeManifestPublication(manifest)) {
            cancelUnfinished()
            return GameArchivePublishResult.Failed(
                GameArchivePublishFailure(
                    GameArchivePublishFailureCode.COMMIT_NOT_AUTHORIZED,
                    GameArchivePublishStage.MANIFEST
                )
            )
        }
        // Carries the finished manifest. LazyPipelinedRootSource stands in as the object source
        // because the objects are already handed over through archived.
        val root = GameArchivePublishRequest(
            publicationTaskId = request.publicationTaskId,
            scope = request.scope,
            rootContext = request.rootContext,
            manifest = manifest,
            displayName = request.displayName,
            indexRevision = request.indexRevision,
            completedAtEpochMillis = request.completedAtEpochMillis,
            objectSources = LazyPipelinedRootSource,
            priorVersions = request.priorVersions,
            validatedArtwork = request.validatedArtwork
        )
        val uploader = ResumableArchiveObjectUploader(
            provider = executor.provider,
            checkpoints = executor.checkpoints,
            observer = MetadataProgressObserver(
                scope = scope,
                eventLock = eventLock,
                executor = executor,
                committedStoredBytes = committedStoredBytes,
                completedPrefix = completedPrefix
            ),
            nowEpochMillis = executor.nowEpochMillis,
            timingObserver = executor.timingObserver,
            readbackSpools = executor.readbackSpools
        )
        // The uploads are cancelled only when publishMetadata returns. An exception from it goes
        // through the catch instead.
        executor.publishMetadata(
            root,
            uploader,
            archived
        ) { emit(LazyPublishPhase.PUBLISHING_METADATA, completedPrefix.element) }.also {
            cancelUnfinished()
        }
    } catch (t: Throwable) {
        cancelUnfinished()
        throw t
    } }

    /**
     * Used on success, on returned failures and on exceptions. Cancelling first and then joining
     * means no upload coroutine outlives run.
     */
    private suspend fun cancelUnfinished() {
        // Copies the set so it is iterated separately from later changes to activeUploads.
        val uploads = activeUploads.toList()
        uploads.forEach { it.cancel() }
        // 呼び出し側が中断されていても後始末は必ず完了させます。
        withContext(NonCancellable) { joinUnfinishedDeferreds(uploads) }
    }

    private fun emit(
        phase: LazyPublishPhase,
        index: Int,
        size: Long = 0L,
        checkpoint: ArchiveObjectTransferCheckpoint? = null,
        confirmedOverride: Long? = null,
        checkpointPhaseOverride: ArchiveObjectTransferPhase? = null
    ) = emitPipelined(
        eventLock, partialByIndex, committedStoredBytes, executor, completedPrefix,
        phase, index, size, checkpoint, confirmedOverride, checkpointPhaseOverride,
    )

    private suspend fun prepareSlot(index: Int, scope: CoroutineScope): LazyObjectSlot? {
        emit(LazyPublishPhase.ENCODING, index)
        // A null result marks the end of the object sequence and stops the loop in run.
        val prepared = request.objects.prepareNext(index) ?: return null
        val item = prepared.archiveObject
        val source = prepared.storedSource
        // The stored source must match the declared stored size and hash exactly. Otherwise the
        // object is rejected before anything is sent.
        if (
            source.sizeBytes != item.storedSizeBytes ||
            source.sha256 != item.storedSha256
        ) {
            throw InvalidLazyObjectSource(item.objectId)
        }
        // 同じ保存済みハッシュで異なるオブジェクトが来た場合は拒否します。
        val sameKey = knownKeys.putIfAbsent(item.storedSha256, item)
        if (sameKey != null && sameKey != item) throw InvalidLazyObjectSource(item.objectId)
        emit(LazyPublishPhase.UPLOADING, index, item.storedSizeBytes)
        // A repeated id must be equal to the recorded object. It then gets no upload and no
        // readback gate, and confirmSlot takes its remote copy from archived.
        knownRecords.putIfAbsent(item.objectId, item)?.let {
            if (it != item) throw InvalidLazyObjectSource(item.objectId)
            return LazyObjectSlot(index, item, upload = null, readbackOrDone = null, networkMillis = AtomicLong())
        }
        val networkMillis = AtomicLong()
        val readbackOrDone = CompletableDeferred<Unit>()
        val uploader = ResumableArchiveObjectUploader(
            executor.provider,
            executor.checkpoints,
            observer = PrepareSlotProgressObserver(
                scope, index, item, executor, eventLock, partialByIndex, committedStoredBytes, completedPrefix,
            ),
            nowEpochMillis = executor.nowEpochMillis,
            timingObserver = ArchiveTransferTimingObserver { event ->
                if (event.stage == ArchiveTransferTimingStage.UPLOAD_OBJECT) {
                    networkMillis.set(event.durationMillis)
                }
                runCatching { executor.timingObserver.recorded(event) }
                Unit
            },
            onRemoteReadbackStarted = {
                emit(
                    LazyPublishPhase.REMOTE_READBACK,
                    index,
                    item.storedSizeBytes,
                    confirmedOverride = item.storedSizeBytes
                )
                readbackOrDone.complete(Unit)
                Unit
            },
            readbackSpools = executor.readbackSpools
        )
        // Runs in the caller's scope on Dispatchers.IO and is registered in activeUploads, so
        // cancelUnfinished can reach it.
        val upload = scope.async(Dispatchers.IO) {
            prepareSlotUpload(
                uploader = uploader,
                executor = executor,
                request = request,
                item = item,
                source = source,
                index = index,
                readbackOrDone = readbackOrDone,
                eventLock = eventLock,
                partialByIndex = partialByIndex,
                committedStoredBytes = committedStoredBytes,
                scope = scope,
                completedPrefix = completedPrefix
            )
        }.also { activeUploads += it }
        return LazyObjectSlot(index, item, upload, readbackOrDone, networkMillis)
    }

    private suspend fun confirmSlot(
        slot: LazyObjectSlot,
        scope: CoroutineScope
    ): GameArchivePublishResult.Failed? {
        // A failed transfer becomes the returned failure. Without an upload, the object must
        // already be in archived, which holds because earlier indexes are always confirmed first.
        val remote = slot.upload?.let {
            when (val result = it.await()) {
                is ResumableArchiveObjectResult.Failed -> return executor.transferFailure(
                    GameArchivePublishStage.ARCHIVE_OBJECT,
                    result.failure,
                    slot.item.objectId
                )

                is ResumableArchiveObjectResult.Verified -> result.remoteObject
            }
        } ?: archived[slot.item.objectId] ?: throw InvalidLazyObjectSource(slot.item.objectId)
        request.objects.observeObjectNetworkMillis(slot.index, slot.networkMillis.get())
        request.objects.objectVerified(slot.item.objectId)
        // Duplicates skip these maps and the byte total, so each distinct object is counted once.
        if (slot.upload != null) {
            archived[slot.item.objectId] = remote
            verifiedObjects[slot.item.objectId] = slot.item
            activeUploads -= slot.upload
        }
        // Moving the partial bytes into the committed total in one locked step keeps the sum in
        // emitPipelined from counting them twice. addExact throws ArithmeticException on overflow.
        synchronized(eventLock) {
            partialByIndex.remove(slot.index)
            if (slot.upload != null) committedStoredBytes.element = Math.addExact(
                committedStoredBytes.element, slot.item.storedSizeBytes
            )
            completedPrefix.element++
        }
        emit(LazyPublishPhase.ENCODING, completedPrefix.element)
        // Reads both values together under the lock. The callbacks below then get a consistent
        // pair, and their exceptions are ignored.
        val (committed, prefix) = synchronized(eventLock) { committedStoredBytes.element to completedPrefix.element }
        runCatching {
            executor.onRootProgress?.invoke(
                committed,
                committed,
                prefix,
                prefix
            )
        }
        if (slot.upload != null) {
            runCatching {
                executor.onObjectUploaded?.invoke(
                    committed,
                    committed,
                    prefix,
                    prefix
                )
            }
        }
        return null
    }
}

/**
 * Records per-index confirmed bytes and reports a lazy progress event. When a checkpoint is given,
 * it also reports root progress. The callbacks run while eventLock is held.
 */
internal fun emitPipelined(
    eventLock: Any,
    partialByIndex: MutableMap<Int, Long>,
    committedStoredBytes: Ref.LongRef,
    executor: GameArchivePublishExecutor,
    completedPrefix: Ref.IntRef,
    phase: LazyPublishPhase,
    index: Int,
    size: Long = 0L,
    checkpoint: ArchiveObjectTransferCheckpoint? = null,
    confirmedOverride: Long? = null,
    checkpointPhaseOverride: ArchiveObjectTransferPhase? = null
) {
    synchronized(eventLock) {
        checkpoint?.let { partialByIndex[index] = it.confirmedBytes }
        // Assigned after the checkpoint value, so an override wins for the same index.
        confirmedOverride?.let { partialByIndex[index] = it }
        val current = confirmedOverride ?: checkpoint?.confirmedBytes ?: 0L
        // For example, 100 committed bytes with partials {3: 40, 4: 10} give 150. An overflow
        // throws outside runCatching.
        val total = partialByIndex.values.fold(committedStoredBytes.element, Math::addExact)
        runCatching {
            executor.onLazyProgress?.invoke(
                LazyPublishProgressEvent(
                    phase = phase,
                    completedObjects = completedPrefix.element,
                    currentObjectIndex = index,
                    confirmedStoredBytes = total,
                    currentObjectConfirmedBytes = current,
                    currentObjectSizeBytes = size,
                    checkpointPhase = checkpointPhaseOverride
                        ?: checkpoint?.phase
                        ?: if (phase == LazyPublishPhase.REMOTE_READBACK) {
                            ArchiveObjectTransferPhase.VERIFYING
                        } else {
                            null
                        }
                )
            )
        }
        checkpoint?.let {
            // チェックポイントがある場合だけ全体進捗も通知し、通知の失敗は無視します。
            runCatching {
                // The denominators are clamped to at least 1, so a zero total or index never
                // yields a zero divisor for the listener.
                executor.onRootProgress?.invoke(
                    total,
                    total.coerceAtLeast(1),
                    index,
                    (index + 1).coerceAtLeast(1)
                )
            }
        }
    }
}
