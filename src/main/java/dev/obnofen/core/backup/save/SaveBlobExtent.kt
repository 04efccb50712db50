/*
 * Maps a run of bytes from an offset within a blob to an offset within a save file.
 */
package dev.obnofen.core.backup.save

import dev.obnofen.core.backup.checkedAdd

data class SaveBlobExtent(
    val blob: SaveBlobDescriptor,
    val blobOffset: Long,
    val fileOffset: Long,
    val length: Long,
) {
    init {
        require(blobOffset >= 0) { "Save blob offset cannot be negative" }
        require(fileOffset >= 0) { "Save file offset cannot be negative" }
        require(length > 0) { "Save blob extent length must be positive" }
        // Each end, start plus length, goes through checkedAdd for both the blob side and the file
        // side.
        checkedAdd("Save blob extent end", blobOffset, length)
        checkedAdd("Save file extent end", fileOffset, length)
    }
}
