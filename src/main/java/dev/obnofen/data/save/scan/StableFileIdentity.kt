/*
 * Holds a file's size, modification time and file key together.
 */
package dev.obnofen.data.save.scan

import java.nio.file.attribute.FileTime

data class StableFileIdentity(
    val sizeBytes: Long,
    val modifiedAt: FileTime,
    val fileKey: Any,
)
