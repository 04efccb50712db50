/*
 * Orders OSS save games by lowercased title, so titles that differ only in case compare as zero.
 */
package dev.obnofen.feature.backup

import kotlin.comparisons.compareValues

internal class OssSaveGameTitleComparator : Comparator<OssSaveGameUi> {
  override fun compare(a: OssSaveGameUi, b: OssSaveGameUi): Int {
    val aValue = a.title.lowercase()
    val bValue = b.title.lowercase()
    return compareValues(aValue, bValue)
  }
}
