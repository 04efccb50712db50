/*
 * Orders pairs by their string second element with String.compareTo, which is case-sensitive.
 */
package com.caltania.winns.backup.archive

class SortedByPairSecondComparator : java.util.Comparator<Pair<*, String>> {
    override fun compare(
        a: Pair<*, String>,
        b: Pair<*, String>,
    ): Int = compareValues(a.second, b.second)
}
