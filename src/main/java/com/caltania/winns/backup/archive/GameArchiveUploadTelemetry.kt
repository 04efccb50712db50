/*
 * Tracks the progress of an archive upload made of numbered objects and publishes each new
 * TaskLiveTelemetry snapshot to TaskLiveTelemetryRegistry under the task id. Calls must run in
 * order: start, then any number of record calls and heartbeat ticks, then close. record and
 * heartbeatTick do nothing before start or after close. Every mutable field is guarded by one
 * lock, so events and the heartbeat may arrive on different threads. record turns each
 * LazyPublishProgressEvent into per-object phase state, picks one phase and object to display, and
 * derives the stage, message, byte progress and a smoothed speed.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.task.ArchiveUploadLivePhase
import dev.obnofen.core.backup.task.TaskLiveTelemetry
import dev.obnofen.core.backup.task.TaskLiveTelemetryRegistry
import dev.obnofen.core.backup.task.TransferStage
import dev.obnofen.data.transfer.ArchiveObjectTransferPhase
import dev.obnofen.data.transfer.LazyPublishPhase
import dev.obnofen.data.transfer.LazyPublishProgressEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * plainBytesBeforeObject(i) gives the plain bytes that come before object i, so it is the progress
 * reached once i objects are complete; initialConfirmedBytes is the byte count already confirmed
 * by a resumed checkpoint.
 */
class GameArchiveUploadTelemetry internal constructor(
    taskId: String,
    private val sourceBytes: Long,
    private val objectCount: Int,
    private val plainBytesBeforeObject: (objectIndex: Int) -> Long,
    private val initialConfirmedBytes: Long = 0L,
    private val nowMillis: () -> Long = System::currentTimeMillis
) {
    /**
     * A negative size, count or checkpoint fails construction with IllegalArgumentException.
     */
    init {
        require(sourceBytes >= 0L)
        require(objectCount >= 0)
        require(initialConfirmedBytes >= 0L)
    }

    private val taskId = TransferTaskId(taskId)
    private val lock = Any()
    private var started: Boolean = false
    private var closed: Boolean = false
    private var completedObjects: Int = 0
    private var publishing: Boolean = false
    /**
     * Holds the latest phase of each object index not yet completed; entries below
     * completedObjects are pruned on every record.
     */
    private val activePhases: MutableMap<Int, LazyPublishPhase> = mutableMapOf()
    /**
     * Holds the indices whose upload checkpoint is TRANSFERRING; a speed is reported only while
     * this set is non-empty.
     */
    private val transferringIndices: MutableSet<Int> = linkedSetOf()
    /**
     * Holds the last confirmed byte count per object; speed deltas are measured against it.
     */
    private val confirmedByObject: MutableMap<Int, Long> = mutableMapOf()
    /**
     * Holds the running sum of positive deltas across all objects; Math.addExact throws instead of
     * wrapping on overflow.
     */
    private var aggregateNewUploadBytes: Long = 0L
    /**
     * A value of 0 means no sample window is open; the next positive delta opens one.
     */
    private var lastSampleTime: Long = 0L
    private var lastSampleBytes: Long = 0L
    private var lastPositiveProgressAt: Long = 0L
    private var smoothedSpeed: Long = 0L
    private var heartbeat: Job? = null
    /**
     * Progress starts from the checkpoint, capped at 0.99: 250 confirmed of 1000 source bytes
     * shows 0.25.
     */
    private var live: TaskLiveTelemetry = TaskLiveTelemetry(
        stage = TransferStage.SNAPSHOTTING,
        detailMessage = if (initialConfirmedBytes > 0L) "正在校对断点分块..." else "正在准备首个分块...",
        progressFraction = if (sourceBytes > 0L && initialConfirmedBytes > 0L) {
            (initialConfirmedBytes.toDouble() / sourceBytes).toFloat().coerceIn(0f, 0.99f)
        } else {
            0f
        },
        totalTargetBytes = sourceBytes,
        processedBytes = initialConfirmedBytes,
        archiveUploadPhase = ArchiveUploadLivePhase.ENCODING
    )

    suspend fun start() {
        synchronized(lock) {
            // A second start, or a start after close, throws IllegalStateException.
            check(!started && !closed)
            started = true
            TaskLiveTelemetryRegistry.update(taskId, live)
        }
        // The scope reuses the caller's context, so the heartbeat is a child of the caller's job
        // and that job cannot complete until close cancels it.
        heartbeat = CoroutineScope(currentCoroutineContext()).launch {
            while (isActive) {
                delay(10_000L)
                heartbeatTick()
            }
        }
    }

    internal fun heartbeatTick(): Unit = synchronized(lock) {
        if (!started || closed) return
        val now = nowMillis()
        // Drop the speed estimate once an active transfer has stalled.
        if (transferringIndices.isNotEmpty() && now - lastPositiveProgressAt > 5_000L) {
            smoothedSpeed = 0L
        }
        live = live.copy(
            etaSeconds = 0L,
            speedBytesPerSec = if (
                transferringIndices.isNotEmpty() &&
                live.archiveUploadPhase == ArchiveUploadLivePhase.UPLOADING &&
                live.stage == TransferStage.TRANSFERRING
            ) smoothedSpeed else 0L,
            updatedAtEpochMillis = now
        )
        TaskLiveTelemetryRegistry.update(taskId, live)
    }

    fun record(event: LazyPublishProgressEvent): Unit = synchronized(lock) {
        if (!started || closed) return
        val now = nowMillis()
        // completedObjects only grows and is clamped to [0, objectCount], so a stale or
        // out-of-range event cannot move progress back.
        completedObjects = maxOf(completedObjects, event.completedObjects.coerceIn(0, objectCount))
        activePhases.keys.filter { it < completedObjects }.forEach {
            activePhases.remove(it)
            transferringIndices.remove(it)
            confirmedByObject.remove(it)
        }
        // Publishing is sticky; once it is set, later events no longer touch the per-object maps.
        if (event.phase == LazyPublishPhase.PUBLISHING_METADATA) {
            publishing = true
            activePhases.clear()
            transferringIndices.clear()
            confirmedByObject.clear()
        } else if (!publishing && event.currentObjectIndex in completedObjects until objectCount) {
            // An ENCODING event never overrides a phase already recorded for the object.
            if (event.phase != LazyPublishPhase.ENCODING || activePhases[event.currentObjectIndex] == null) {
                activePhases[event.currentObjectIndex] = event.phase
            }
            when (event.phase) {
                // A null checkpoint phase leaves the transferring set unchanged; any phase other
                // than TRANSFERRING ends the transfer for that index.
                LazyPublishPhase.UPLOADING -> when (event.checkpointPhase) {
                    ArchiveObjectTransferPhase.TRANSFERRING -> {
                        transferringIndices += event.currentObjectIndex
                        recordConfirmedUpload(
                            index = event.currentObjectIndex,
                            confirmedBytes = event.currentObjectConfirmedBytes,
                            now = now
                        )
                    }
                    null -> Unit
                    else -> transferringIndices -= event.currentObjectIndex
                }
                // Forgetting the confirmed bytes means a later upload of the same index starts
                // from a new baseline instead of counting a false delta.
                LazyPublishPhase.REMOTE_READBACK -> {
                    transferringIndices -= event.currentObjectIndex
                    confirmedByObject.remove(event.currentObjectIndex)
                }
                else -> Unit
            }
        }
        // Publishing ranks first, then the highest uploading index, then the lowest readback, then
        // the lowest encoding. For {2: REMOTE_READBACK, 3: UPLOADING, 4: UPLOADING}, the display
        // is UPLOADING at object 4, with the readback note.
        val uploadIndex = activePhases.filterValues { it == LazyPublishPhase.UPLOADING }.keys.maxOrNull()
        val readbackIndex = activePhases.filterValues { it == LazyPublishPhase.REMOTE_READBACK }.keys.minOrNull()
        val encodingIndex = activePhases.filterValues { it == LazyPublishPhase.ENCODING }.keys.minOrNull()
        val (phase, objectIndex) = when {
            publishing -> ArchiveUploadLivePhase.PUBLISHING_INDEX to completedObjects
            uploadIndex != null -> ArchiveUploadLivePhase.UPLOADING to uploadIndex
            readbackIndex != null -> ArchiveUploadLivePhase.REMOTE_READBACK to readbackIndex
            encodingIndex != null -> ArchiveUploadLivePhase.ENCODING to encodingIndex
            else -> ArchiveUploadLivePhase.ENCODING to completedObjects
        }
        // With nothing transferring, the window resets and lastSampleBytes takes the current
        // total, so bytes sent before a pause are not counted in the next window.
        if (transferringIndices.isEmpty()) {
            smoothedSpeed = 0L
            lastSampleTime = 0L
            lastSampleBytes = aggregateNewUploadBytes
            lastPositiveProgressAt = 0L
        }
        // Only completed objects count, never partial bytes, with the checkpoint as a floor: for 2
        // done at 400 bytes, checkpoint 500 and source 1000, progress is 500 and 0.5.
        val plainBytes = plainBytesBeforeObject(completedObjects).coerceAtLeast(initialConfirmedBytes)
        val progress = if (sourceBytes > 0L) {
            (plainBytes.toDouble() / sourceBytes).toFloat().coerceIn(0f, 0.99f)
        } else {
            0f
        }
        // Shows a 1-based index clamped to the count: index 4 of 3 shows 3, and a count of 0 still
        // shows 1.
        val displayObject = (objectIndex + 1).coerceIn(1, objectCount.coerceAtLeast(1))
        // An object that starts below the checkpoint is being reconciled, so it reports
        // SNAPSHOTTING and a zero speed, whatever its phase.
        val checkpointReconciling = plainBytesBeforeObject(objectIndex) < initialConfirmedBytes
        val message = when {
            publishing -> "正在发布归档元数据与索引..."
            checkpointReconciling -> "正在校对断点分块 [$displayObject/$objectCount]"
            phase == ArchiveUploadLivePhase.ENCODING -> "正在编码分块 [$displayObject/$objectCount]"
            phase == ArchiveUploadLivePhase.UPLOADING ->
                if (readbackIndex == null) "正在上传分块 [$displayObject/$objectCount]"
                else "正在上传分块 [$displayObject/$objectCount] · 同时回读校验其他分块"
            phase == ArchiveUploadLivePhase.REMOTE_READBACK ->
                "正在回读校验分块 [$displayObject/$objectCount]"
            else -> "正在处理分块 [$displayObject/$objectCount]"
        }
        val stage = when {
            publishing -> TransferStage.COMMITTING
            checkpointReconciling -> TransferStage.SNAPSHOTTING
            phase == ArchiveUploadLivePhase.ENCODING -> TransferStage.SNAPSHOTTING
            phase == ArchiveUploadLivePhase.UPLOADING -> TransferStage.TRANSFERRING
            phase == ArchiveUploadLivePhase.REMOTE_READBACK -> TransferStage.VERIFYING
            else -> TransferStage.TRANSFERRING
        }
        live = TaskLiveTelemetry(
            stage = stage,
            detailMessage = message,
            progressFraction = progress,
            totalTargetBytes = sourceBytes,
            processedBytes = plainBytes,
            speedBytesPerSec = if (
                phase == ArchiveUploadLivePhase.UPLOADING &&
                transferringIndices.isNotEmpty() &&
                !checkpointReconciling
            ) smoothedSpeed else 0L,
            etaSeconds = 0L,
            archiveUploadPhase = phase
        )
        TaskLiveTelemetryRegistry.update(taskId, live)
    }

    private fun recordConfirmedUpload(index: Int, confirmedBytes: Long, now: Long) {
        // The first report for an index only stores a baseline; an equal or lower report becomes
        // the new baseline without adding any bytes.
        val previous = confirmedByObject.put(index, confirmedBytes) ?: return
        val delta = confirmedBytes - previous
        if (delta <= 0L) return
        aggregateNewUploadBytes = Math.addExact(aggregateNewUploadBytes, delta)
        lastPositiveProgressAt = now
        // The first positive delta after a reset only opens the window, so there is no speed yet.
        if (lastSampleTime == 0L) {
            lastSampleTime = now
            lastSampleBytes = aggregateNewUploadBytes
            return
        }
        val elapsed = now - lastSampleTime
        // Windows shorter than 700 ms keep adding bytes. For 350000 bytes over 1000 ms, instant is
        // 350000; with a previous speed of 200000, the result is (1200000 + 1400000) / 10 =
        // 260000.
        if (elapsed < 700L) return
        val increase = aggregateNewUploadBytes - lastSampleBytes
        val instant = if (increase > 0L) increase * 1_000L / elapsed else 0L
        // Exponential moving average weighted 60/40 toward the previous estimate.
        smoothedSpeed = if (instant != 0L) {
            if (smoothedSpeed == 0L) instant else (smoothedSpeed * 6 + instant * 4) / 10
        } else {
            // Instant here is 0 only when the increase rounds below one byte per second.
            0L
        }
        lastSampleTime = now
        lastSampleBytes = aggregateNewUploadBytes
    }

    /**
     * Close can be called more than once and also before start. The registry entry is removed
     * under the lock, while cancel and join run outside it so a tick that holds the lock can
     * finish. NonCancellable lets the join complete even if the caller is already cancelled.
     */
    suspend fun close() {
        val job = synchronized(lock) {
            if (closed) return
            closed = true
            TaskLiveTelemetryRegistry.remove(taskId)
            heartbeat
        }
        job?.cancel()
        job?.let { withContext(NonCancellable) { it.join() } }
    }
}
