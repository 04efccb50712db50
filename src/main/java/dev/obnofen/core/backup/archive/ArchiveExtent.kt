/*
 * Maps a run of file bytes onto a stored object's plain content.
 */
package dev.obnofen.core.backup.archive

import dev.obnofen.core.backup.ArchiveObjectId

data class ArchiveExtent(
    val objectId: ArchiveObjectId,
    val objectPlainOffset: Long,
    val fileOffset: Long,
    val length: Long
) {
    init {
        require(objectPlainOffset >= 0L) { "Object offset cannot be negative" }
        require(fileOffset >= 0L) { "File offset cannot be negative" }
        // Zero-length extents are rejected, so each extent covers at least one byte.
        require(length > 0L) { "Extent length must be positive" }
    }
}
