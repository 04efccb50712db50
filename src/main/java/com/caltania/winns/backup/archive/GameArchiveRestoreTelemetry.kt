/*
 * Turns restore progress callbacks into a TaskLiveTelemetry snapshot and republishes it to
 * TaskLiveTelemetryRegistry under the task id after each accepted update. start must run first: it
 * publishes the initial precheck snapshot and launches a heartbeat that republishes every ten
 * seconds, and close removes the registry entry and stops that heartbeat. One lock guards all
 * mutable state, and every update method ignores calls made before start or after close.
 * recordPhase sets the phase that gates the phase-specific methods, and downloaded byte counts
 * feed a smoothed speed that is reported only while downloading.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.task.TaskLiveTelemetry
import dev.obnofen.core.backup.task.TaskLiveTelemetryRegistry
import dev.obnofen.core.backup.task.TransferStage
import dev.obnofen.data.transfer.GameArchiveMaterializationCommitPhase
import dev.obnofen.data.transfer.GameArchiveMaterializationCommitProgress
import dev.obnofen.data.transfer.GameArchiveRestoreProgressEvent
import dev.obnofen.data.transfer.GameArchiveRestoreProgressPhase

import java.util.Locale
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GameArchiveRestoreTelemetry(
    taskId: String,
    private val nowMillis: () -> Long = System::currentTimeMillis
) {
    private val taskId = TransferTaskId(taskId)
    private val lock = Any()
    /**
     * One-way flags: start may succeed once, and close makes every later update a no-op.
     */
    private var started = false
    private var closed = false
    private var phase: GameArchiveRestoreProgressPhase? = null
    /**
     * Starting at -1 with a null phase makes the first recordPhase always reset the speed
     * sampling.
     */
    private var objectIndex = -1
    private var heartbeat: Job? = null
    /**
     * Speed sampling state: bytes counted since sampleTime, the time of the last download chunk,
     * and the current smoothed bytes per second.
     */
    private var downloadedSinceSample = 0L
    private var sampleTime = 0L
    private var lastDownloadedAt = 0L
    private var speed = 0L
    private var live = TaskLiveTelemetry(
        stage = TransferStage.PRECHECK,
        detailMessage = "正在读取并校验云端归档信息..."
    )

    suspend fun start() {
        // The scope reuses the caller's context, so the heartbeat runs as a child of the caller's
        // job until close cancels it.
        val scope = CoroutineScope(coroutineContext)
        synchronized(lock) {
            // Throws IllegalStateException on a second start or on a start after close.
            check(!started && !closed)
            started = true
            publishLocked()
            heartbeat = scope.launch {
                while (isActive) {
                    delay(GAME_RESTORE_HEARTBEAT_INTERVAL_MS)
                    // Republishing refreshes updatedAtEpochMillis and lets an idle download's
                    // speed drop to zero.
                    heartbeatTick()
                }
            }
        }
    }

    fun recordPhase(event: GameArchiveRestoreProgressEvent) {
        synchronized(lock) {
            if (!started || closed) return
            // Moving to another phase or object restarts speed sampling, so bytes from the
            // previous object do not blend in.
            if (phase != event.phase || objectIndex != event.objectIndex) resetSpeedLocked()
            phase = event.phase
            objectIndex = event.objectIndex
            // For example, objectIndex 4 of 10 shows [5/10], and an objectCount of 0 clamps the
            // index to 1 and shows [1/0].
            val currentObject = (event.objectIndex + 1).coerceIn(1, event.objectCount.coerceAtLeast(1))
            val objectProgress = "[$currentObject/${event.objectCount.coerceAtLeast(0)}]"
            // totalTargetBytes only grows, and a negative stored size counts as 0.
            live = live.copy(
                stage = when (event.phase) {
                    // CHECKING_OBJECT, VERIFYING_OBJECT and MATERIALIZING_OBJECT fall to the else
                    // branch and report VERIFYING.
                    GameArchiveRestoreProgressPhase.PREPARING_FILES -> TransferStage.PRECHECK
                    GameArchiveRestoreProgressPhase.DOWNLOADING_OBJECT -> TransferStage.TRANSFERRING
                    GameArchiveRestoreProgressPhase.COMMITTING -> TransferStage.COMMITTING
                    else -> TransferStage.VERIFYING
                },
                detailMessage = when (event.phase) {
                    GameArchiveRestoreProgressPhase.PREPARING_FILES -> "正在准备恢复目录与文件..."
                    GameArchiveRestoreProgressPhase.CHECKING_OBJECT -> "正在检查本地分块 $objectProgress"
                    GameArchiveRestoreProgressPhase.DOWNLOADING_OBJECT -> "正在下载分块 $objectProgress"
                    GameArchiveRestoreProgressPhase.VERIFYING_OBJECT -> "正在校验已下载分块 $objectProgress"
                    GameArchiveRestoreProgressPhase.MATERIALIZING_OBJECT -> "正在写入并校验游戏文件 $objectProgress"
                    GameArchiveRestoreProgressPhase.COMMITTING -> "正在校验完整游戏并提交恢复结果..."
                },
                totalTargetBytes = maxOf(live.totalTargetBytes, event.totalStoredBytes.coerceAtLeast(0L))
            )
            publishLocked()
        }
    }

    fun preparingFiles(preparedEntries: Int, totalEntries: Int) {
        synchronized(lock) {
            // Acts only while the last recorded phase is PREPARING_FILES; 12 prepared of 10
            // entries displays [10/10 项].
            if (!started || closed || phase != GameArchiveRestoreProgressPhase.PREPARING_FILES) return
            val total = totalEntries.coerceAtLeast(0)
            live = live.copy(
                detailMessage = "正在准备恢复目录 [${preparedEntries.coerceIn(0, total)}/$total 项]"
            )
            publishLocked()
        }
    }

    fun committing(progress: GameArchiveMaterializationCommitProgress) {
        synchronized(lock) {
            // Commit sub-phase messages are accepted only while the last recorded phase is
            // COMMITTING.
            if (!started || closed || phase != GameArchiveRestoreProgressPhase.COMMITTING) {
                return
            }
            val items = "[${progress.completedItems}/${progress.totalItems} 项]"
            val detail = when (progress.phase) {
                GameArchiveMaterializationCommitPhase.CHECKING_RECEIPTS ->
                    "正在核对恢复分块记录 $items"
                GameArchiveMaterializationCommitPhase.APPLYING_TIMESTAMPS ->
                    "正在整理游戏文件信息 $items"
                GameArchiveMaterializationCommitPhase.FLUSHING_FILES ->
                    "正在持久化游戏文件 $items"
                GameArchiveMaterializationCommitPhase.VERIFYING_CANDIDATE ->
                    "正在校验完整游戏 [${progress.completedItems}/${progress.totalItems} 文件，${progress.completedBytes.formatCommitBytes()}/" +
                        "${progress.totalBytes.formatCommitBytes()}]"
                GameArchiveMaterializationCommitPhase.PUBLISHING_DESTINATION ->
                    "正在提交恢复目录..."
                GameArchiveMaterializationCommitPhase.VERIFYING_DESTINATION ->
                    "正在复核已提交游戏 [${progress.completedItems}/${progress.totalItems} 文件，" +
                        "${progress.completedBytes.formatCommitBytes()}/${progress.totalBytes.formatCommitBytes()}]"
            }
            live = live.copy(
                detailMessage = detail
            )
            publishLocked()
        }
    }

    fun recordProgress(confirmedBytes: Long, totalBytes: Long) {
        synchronized(lock) {
            if (!started || closed) return
            // Neither total nor processed ever decreases: with an old total of 0, confirmedBytes
            // 500 and totalBytes 400 give total 400 and processed 400.
            val total = maxOf(live.totalTargetBytes, totalBytes.coerceAtLeast(0L))
            live = live.copy(
                totalTargetBytes = total,
                processedBytes = maxOf(
                    live.processedBytes,
                    confirmedBytes.coerceIn(0L, total)
                )
            )
            publishLocked()
        }
    }

    fun recordDownloadedBytes(bytes: Long) {
        synchronized(lock) {
            if (!started || closed || phase != GameArchiveRestoreProgressPhase.DOWNLOADING_OBJECT || bytes <= 0L) return
            val now = nowMillis()
            // If the clock moved backwards, the sample window restarts at now.
            if (now < sampleTime) resetSpeedLocked(now)
            // Saturating addition keeps the counter at Long.MAX_VALUE instead of wrapping
            // negative.
            downloadedSinceSample = if (Long.MAX_VALUE - downloadedSinceSample >= bytes) {
                downloadedSinceSample + bytes
            } else {
                Long.MAX_VALUE
            }
            lastDownloadedAt = now
            val elapsed = now - sampleTime
            // Over a 700 ms window, 1,400,000 bytes give 2,000,000 B/s; a next sample of 1,000,000
            // B/s then yields 1,600,000.
            if (elapsed >= GAME_RESTORE_SPEED_SAMPLE_INTERVAL_MS) {
                val instantaneous = (downloadedSinceSample * 1000.0 / elapsed).toLong()
                // Exponentially smoothed bytes per second.
                speed = if (speed == 0L) instantaneous
                else (speed * 0.6 + instantaneous * 0.4).toLong()
                sampleTime = now
                downloadedSinceSample = 0L
            }
            // Publishes with the same now that was used for sampling.
            publishLocked(now)
        }
    }

    internal fun heartbeatTick() {
        synchronized(lock) {
            if (!started || closed) return
            val now = nowMillis()
            // No download for more than 5 s, or a backwards clock, zeroes the reported speed.
            if (now < lastDownloadedAt || now - lastDownloadedAt > GAME_RESTORE_SPEED_IDLE_MS) {
                resetSpeedLocked(now)
            }
            publishLocked(now)
        }
    }

    /**
     * The default now is read at each call, so a reset without an argument uses the current clock.
     */
    private fun resetSpeedLocked(now: Long = nowMillis()) {
        downloadedSinceSample = 0L
        sampleTime = now
        lastDownloadedAt = 0L
        speed = 0L
    }

    private fun publishLocked(publishedAt: Long = nowMillis()) {
        // The fraction is capped at 0.99, so 1000 of 1000 bytes still publishes 0.99.
        live = live.copy(
            progressFraction = if (live.totalTargetBytes > 0L) {
                (live.processedBytes.toDouble() / live.totalTargetBytes)
                    .toFloat()
                    .coerceIn(0f, 0.99f)
            } else {
                0f
            },
            speedBytesPerSec = if (phase == GameArchiveRestoreProgressPhase.DOWNLOADING_OBJECT) {
                speed
            } else {
                0L
            },
            etaSeconds = 0L,
            updatedAtEpochMillis = publishedAt
        )
        // Replaces the registry entry for this task with the latest snapshot.
        TaskLiveTelemetryRegistry.update(taskId, live)
    }

    suspend fun close() {
        // Repeated close calls return early; the heartbeat job is captured under the lock but
        // joined outside it.
        val job = synchronized(lock) {
            if (closed) return@synchronized null
            closed = true
            // Removal happens under the lock, and every publish checks closed under the same lock,
            // so no later update recreates the entry.
            TaskLiveTelemetryRegistry.remove(taskId)
            heartbeat
        }
        if (job != null) {
            job.cancel()
            // The join still completes when the caller is already cancelled, so close returns only
            // after the heartbeat has stopped.
            withContext(NonCancellable) {
                job.join()
            }
        }
    }

    private companion object {
        /**
         * Heartbeat period, minimum speed sample window and idle timeout, all in milliseconds.
         */
        const val GAME_RESTORE_HEARTBEAT_INTERVAL_MS = 10_000L
        const val GAME_RESTORE_SPEED_SAMPLE_INTERVAL_MS = 700L
        const val GAME_RESTORE_SPEED_IDLE_MS = 5_000L
    }
}

/**
 * Locale.ROOT keeps a dot as the decimal separator; values under 1024 print as whole bytes, for
 * example "512 B".
 */
private fun Long.formatCommitBytes(): String = when {
    this >= 1024L * 1024L * 1024L -> "%.1f GiB".format(Locale.ROOT, this / 1_073_741_824.0)
    this >= 1024L * 1024L -> "%.1f MiB".format(Locale.ROOT, this / 1_048_576.0)
    this >= 1024L -> "%.1f KiB".format(Locale.ROOT, this / 1_024.0)
    else -> "$this B"
}
