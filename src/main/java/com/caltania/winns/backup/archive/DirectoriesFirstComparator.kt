/*
 * Puts directories ahead of plain files; two items of the same kind compare equal, which leaves
 * the tie to any later comparator.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.provider.BaiduUserFileItem

// descending(isDirectory) → true 排前
class DirectoriesFirstComparator : java.util.Comparator<BaiduUserFileItem> {
    override fun compare(
        a: BaiduUserFileItem,
        b: BaiduUserFileItem,
    ): Int = compareValues(b.isDirectory, a.isDirectory)
}
