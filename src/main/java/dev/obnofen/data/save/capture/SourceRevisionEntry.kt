/*
 * Holds one file's logical root, relative path, byte size and SHA-256 digest, compared by value as
 * a data class.
 */
package dev.obnofen.data.save.capture

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.save.SaveLogicalRoot

data class SourceRevisionEntry(
    val logicalRoot: SaveLogicalRoot,
    val relativePath: PortableRelativePath,
    val sizeBytes: Long,
    val sha256: Sha256Digest,
)
