/*
 * Adds a tie-breaker to an existing comparator: the wrapped comparison decides first, and only on
 * a tie do archives sort before non-archives.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.provider.BaiduUserFileItem

// thenBy(isArchive) → false 排前，desc=true 使 true 排前
class ThenByArchiveComparator(
    private val thenByDescending: java.util.Comparator<BaiduUserFileItem>,
) : java.util.Comparator<BaiduUserFileItem> {
    override fun compare(
        a: BaiduUserFileItem,
        b: BaiduUserFileItem,
    ): Int {
        val prev = thenByDescending.compare(a, b)
        return if (prev != 0) {
            prev
        } else {
            // The arguments are swapped so that true wins. For example, if a is an archive and b
            // is not, compareValues(false, true) is negative and a sorts first.
            compareValues(b.isArchive, a.isArchive)
        }
    }
}
