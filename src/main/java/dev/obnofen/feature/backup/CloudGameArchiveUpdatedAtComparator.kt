/*
 * Orders cloud game archives by update time in epoch milliseconds, with the largest value first.
 */
package dev.obnofen.feature.backup

import kotlin.comparisons.compareValues

internal class CloudGameArchiveUpdatedAtComparator : Comparator<CloudGameArchiveUi> {
  override fun compare(a: CloudGameArchiveUi, b: CloudGameArchiveUi): Int {
    // The arguments are swapped so the order is reversed: with a at 200 and b at 100,
    // compareValues(100, 200) is negative, so a sorts first.
    val aValue = a.updatedAtEpochMillis
    val bValue = b.updatedAtEpochMillis
    // Newest first.
    return compareValues(bValue, aValue)
  }
}
