/*
 * Holds a nonempty span of archive bytes; construction throws IllegalArgumentException for a
 * negative offset or a length of zero or less.
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.checkedAdd

data class ArchiveByteRange(
    val offsetBytes: Long,
    val lengthBytes: Long
) {
    init {
        require(offsetBytes >= 0) { "Range offset cannot be negative" }
        require(lengthBytes > 0) { "Range length must be positive" }
        // Rejects ranges whose end would overflow.
        checkedAdd("Range end", offsetBytes, lengthBytes)
    }
}
