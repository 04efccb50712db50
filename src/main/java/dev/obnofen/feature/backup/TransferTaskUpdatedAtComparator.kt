/*
 * Orders transfer tasks by update time in epoch milliseconds, with the most recent first.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.task.TransferTask

import kotlin.comparisons.compareValues

internal class TransferTaskUpdatedAtComparator : Comparator<TransferTask> {
  override fun compare(a: TransferTask, b: TransferTask): Int {
    // With a updated at 5000 and b at 3000, compareValues(3000, 5000) is negative, so a sorts
    // ahead of b.
    val aValue = a.updatedAtEpochMillis
    val bValue = b.updatedAtEpochMillis
    // Newest first.
    return compareValues(bValue, aValue)
  }
}
