/*
 * Describes one stored file by its size, its SHA-256 digest and the extents that place its bytes
 * in archive objects. The constructor rejects any record that breaks the rules below.
 */
package dev.obnofen.core.backup.archive

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest

data class ArchiveFile(
    val recordVersion: Int = 1,
    val logicalRoot: ArchiveLogicalRoot,
    val relativePath: PortableRelativePath,
    val sizeBytes: Long,
    val sha256: Sha256Digest,
    val extents: List<ArchiveExtent>,
    val modifiedAtEpochMillis: Long? = null,
    val windowsAttributes: Set<ArchiveWindowsAttribute> = emptySet()
) {
    init {
        require(recordVersion == 1) {
            "Unsupported ArchiveFile record version"
        }
        require(sizeBytes >= 0L) { "Archive file size cannot be negative" }
        require(modifiedAtEpochMillis == null || modifiedAtEpochMillis >= 0L) {
            "Archive file timestamp cannot be negative"
        }
        require(extents.size <= 1_000_000) {
            "Archive file has too many extents"
        }
        // Extents must already be sorted by file offset, then by object offset; for example, file
        // offsets 4096 then 0 fail, because sorting would reorder them.
        require(extents == extents.sortedWith(compareBy(ArchiveExtent::fileOffset, ArchiveExtent::objectPlainOffset))) {
            "Archive extents must be in canonical file-offset order"
        }
        // A size of zero and the empty-content digest must go together, and only empty files may
        // have no extents.
        if (sizeBytes == 0L) {
            require(extents.isEmpty()) { "An empty file cannot declare extents" }
            require(sha256 == Sha256Digest.EMPTY_CONTENT) {
                "An empty file must use the SHA-256 of empty content"
            }
        } else {
            require(extents.isNotEmpty()) { "A non-empty file must declare extents" }
            require(sha256 != Sha256Digest.EMPTY_CONTENT) {
                "A non-empty archive file cannot declare the empty-content digest"
            }
        }
    }

    companion object
}
