/*
 * Describes one captured file by logical root, relative path, size and SHA-256, and maps its bytes
 * onto ranges of content-addressed blobs. The init checks that the extents are in canonical order
 * and tile the file exactly from offset 0 to sizeBytes, with each extent staying inside its blob.
 * An empty file must use the empty-content digest and list no extents, and a non-empty file must
 * do neither. The extent list is copied after the checks, and construction is limited to the
 * module.
 */
package dev.obnofen.core.backup.save

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.checkedAdd

class SaveFile internal constructor(
    val recordVersion: Int = 1,
    val logicalRoot: SaveLogicalRoot,
    val relativePath: PortableRelativePath,
    val sizeBytes: Long,
    val sha256: Sha256Digest,
    extents: Collection<SaveBlobExtent> = emptyList(),
) {
    val extents: List<SaveBlobExtent>

    init {
        require(recordVersion == 1) { "Unsupported SaveFile record version" }
        require(sizeBytes >= 0L) { "Save file size cannot be negative" }
        require(extents.size <= 100_000) {
            "Save file has too many blob extents"
        }
        // Comparing against a sorted copy rejects unsorted input here, before the coverage walk
        // would report it as a hole or overlap.
        require(extents == extents.sortedWith(compareBy(SaveBlobExtent::fileOffset, SaveBlobExtent::blobOffset))) {
            "Save blob extents must be in canonical file-offset order"
        }
        if (sizeBytes == 0L) {
            require(sha256 == Sha256Digest.EMPTY_CONTENT) {
                "An empty save file must use the SHA-256 of empty content"
            }
            require(extents.isEmpty()) { "An empty save file cannot reference blobs" }
        } else {
            require(sha256 != Sha256Digest.EMPTY_CONTENT) {
                "A non-empty save file cannot declare the empty-content digest"
            }
            require(extents.isNotEmpty()) {
                "A non-empty save file must reference immutable blob content"
            }
            // Example: with sizeBytes 10 and extents at file offsets 0 (length 4) and 4 (length
            // 6), expectedOffset goes 0, 4, 10 and equals the size, so the file is accepted. A
            // second extent at offset 5 would fail as a hole.
            var expectedOffset = 0L
            extents.forEach { extent ->
                require(extent.fileOffset == expectedOffset) {
                    "Save blob extents overlap or leave an undeclared hole"
                }
                // The range must end within the blob: for an 8-byte blob, blobOffset 5 with length
                // 4 ends at 9 and is rejected.
                require(checkedAdd(
                    "Save blob extent end",
                    extent.blobOffset,
                    extent.length,
                ) <= extent.blob.sizeBytes) {
                    "Save blob extent exceeds its content-addressed blob"
                }
                expectedOffset = checkedAdd("Save file extent end", extent.fileOffset, extent.length)
                // Checking this inside the loop stops at the first extent that runs past the end
                // of the file, rather than only after the walk.
                require(expectedOffset <= sizeBytes) { "Save blob extent exceeds its file" }
            }
            require(expectedOffset == sizeBytes) {
                "Save blob extents do not exactly cover the file"
            }
        }
        // The list is stored only after every check has passed, and it is a copy, so later changes
        // to the caller's collection do not reach this record.
        this.extents = extents.toList()
    }

    /**
     * Extents are compared in their canonical order, so equal files must share the same blob
     * mapping, not just the same digest.
     */
    override fun equals(other: Any?): Boolean =
        other is SaveFile &&
            recordVersion == other.recordVersion &&
            logicalRoot == other.logicalRoot &&
            relativePath == other.relativePath &&
            sizeBytes == other.sizeBytes &&
            sha256 == other.sha256 &&
            extents == other.extents

    override fun hashCode(): Int {
        var result = recordVersion
        result = result * 31 + logicalRoot.hashCode()
        result = result * 31 + relativePath.hashCode()
        result = result * 31 + sizeBytes.hashCode()
        result = result * 31 + sha256.hashCode()
        result = result * 31 + extents.hashCode()
        return result
    }

    /**
     * Shows only the extent count, which keeps output short for files with up to 100,000 extents.
     */
    override fun toString(): String =
        "SaveFile(root=$logicalRoot, path=$relativePath, sizeBytes=$sizeBytes, extents=${extents.size})"

    companion object
}
