/*
 * Sorts local game archive candidates by title in alphabetical order, ignoring letter case.
 */
package dev.obnofen.feature.backup

import kotlin.comparisons.compareValues

internal class LocalGameArchiveCandidateTitleComparator :
  Comparator<LocalGameArchiveCandidateUi> {
  override fun compare(
    a: LocalGameArchiveCandidateUi,
    b: LocalGameArchiveCandidateUi,
  ): Int {
    // Lowercasing puts "apple" before "Banana", while a plain comparison would put "Banana" first
    // because 'B' sorts before 'a'.
    val aValue = a.title.lowercase()
    val bValue = b.title.lowercase()
    return compareValues(aValue, bValue)
  }
}
