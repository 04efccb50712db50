/*
 * Describes one detected archive, single or multi-part, with ordered volumes, the first as main
 * file, plus count and readable total size.
 */
package dev.obnofen.core.domain

import java.io.File

data class HandheldArchiveGroup(
    val baseName: String,
    val format: ArchiveFormat,
    val volumes: List<HandheldArchiveVolume>,
    val totalSizeBytes: Long,
    val isMultiPart: Boolean
) {
    val mainFile: File get() = volumes.first().file
    val volumeCount: Int get() = volumes.size
    val formattedTotalSize: String get() = formatByteSize(totalSizeBytes)
}
