/*
 * Orders output extents by their extent's plain offset within the object, ascending.
 */
package com.caltania.winns.backup.archive

internal class ExtentOffsetComparator : Comparator<OutputExtent> {
    override fun compare(
        a: OutputExtent,
        b: OutputExtent,
    ): Int = compareValues(a.extent.objectPlainOffset, b.extent.objectPlainOffset)
}
