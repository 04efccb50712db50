/*
 * Orders transfer tasks by update time, newest first.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.task.TransferTask

import java.util.Comparator

class UpdatedAtDescending : Comparator<TransferTask> {
    /**
     * Swapped arguments: with a at 5 and b at 9 the result is positive, so b sorts first.
     */
    override fun compare(a: TransferTask, b: TransferTask): Int =
        compareValues(b.updatedAtEpochMillis, a.updatedAtEpochMillis)
}
