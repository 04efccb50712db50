/*
 * Pairs an archive object with the ArchiveByteSource held as its storedSource.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.provider.ArchiveByteSource

data class PreparedGameArchiveObject(
    val archiveObject: ArchiveObject,
    val storedSource: ArchiveByteSource,
)
