/*
 * Byte window within a blob: a non-negative offset and a positive length, with the end computed
 * through checkedAdd.
 */
package dev.obnofen.core.backup.save

import dev.obnofen.core.backup.checkedAdd

data class SaveBlobRange(
    val offsetBytes: Long,
    val lengthBytes: Long,
) {
    init {
        require(offsetBytes >= 0) { "Save blob range offset cannot be negative" }
        require(lengthBytes > 0) { "Save blob range length must be positive" }
        checkedAdd("Save blob range end", offsetBytes, lengthBytes)
    }
}
