/*
 * Extends ArchiveByteSource with a list of part descriptors and a partBytes value.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveByteSource
import dev.obnofen.core.backup.provider.ArchivePartDescriptor

interface PreflightedArchiveByteSource : ArchiveByteSource {
    val parts: List<ArchivePartDescriptor>
    val partBytes: Long
}
