/*
 * Keeps the latest telemetry per task in a thread-safe map, and treats entries over 30 seconds old
 * as absent, evicting them only when they are read.
 */
package dev.obnofen.core.backup.task

import dev.obnofen.core.backup.TransferTaskId
import java.util.concurrent.ConcurrentHashMap

object TaskLiveTelemetryRegistry {
    private val telemetryMap = ConcurrentHashMap<TransferTaskId, TaskLiveTelemetry>()

    fun update(taskId: TransferTaskId, telemetry: TaskLiveTelemetry) {
        telemetryMap[taskId] = telemetry
    }

    fun get(taskId: TransferTaskId): TaskLiveTelemetry? {
        val t = telemetryMap[taskId] ?: return null
        // Entries older than 30 seconds are stale and dropped.
        if (System.currentTimeMillis() - t.updatedAtEpochMillis > 30000L) {
            // The two-argument remove deletes only if the entry is still t, so a fresher update
            // that raced in is kept.
            telemetryMap.remove(taskId, t)
            return null
        }
        return t
    }

    fun remove(taskId: TransferTaskId) {
        telemetryMap.remove(taskId)
    }
}
