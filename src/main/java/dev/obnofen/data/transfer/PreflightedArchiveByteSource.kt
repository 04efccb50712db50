package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveByteSource

/**
 * Byte source that also exposes its archive parts and partBytes.
 */
interface PreflightedArchiveByteSource : ArchiveByteSource {
    val parts: List<ArchivePart>
    val partBytes: Long
}
