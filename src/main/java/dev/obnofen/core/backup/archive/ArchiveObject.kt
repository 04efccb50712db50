/*
 * Describes one archive object by its id, compression, stored and plain sizes and SHA-256 digests,
 * and refuses inconsistent records at construction. The init block checks the version, the size
 * limits and the digest rules, so every instance that exists has passed them. equals, hashCode and
 * toString are written by hand over all seven properties, so instances compare by value.
 */
package dev.obnofen.core.backup.archive

import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.Sha256Digest

public class ArchiveObject(
    public val recordVersion: Int = 1,
    public val objectId: ArchiveObjectId,
    public val compression: ArchiveCompression,
    storedSizeBytes: Long,
    plainSizeBytes: Long,
    public val storedSha256: Sha256Digest,
    public val plainSha256: Sha256Digest,
) {
    public val storedSizeBytes: Long = storedSizeBytes
    public val plainSizeBytes: Long = plainSizeBytes

    init {
        // Only record version 1 is accepted, so a caller passing any other value gets an
        // IllegalArgumentException.
        require(recordVersion == 1) { "Unsupported ArchiveObject record version" }
        // Both sizes are limited to 1 GiB by the archive format.
        require(storedSizeBytes in 1L..1_073_741_824L) {
            "Stored object size is outside format limits"
        }
        // 1_073_741_824 is 1024 × 1024 × 1024, so a 1 GiB object passes and one byte more fails; a
        // size of 0 also fails, so no object can be empty.
        require(plainSizeBytes in 1L..1_073_741_824L) {
            "Plain object size is outside format limits"
        }
        // Since both sizes are at least 1 byte, neither digest may equal the constant named
        // EMPTY_CONTENT.
        require(storedSha256 != Sha256Digest.EMPTY_CONTENT && plainSha256 != Sha256Digest.EMPTY_CONTENT) {
            "A non-empty archive object cannot declare the empty-content digest"
        }

        // With NONE the stored bytes are the plain bytes, so their sizes and digests must be
        // equal; other compression values leave the two pairs unrelated.
        if (compression == ArchiveCompression.NONE) {
            require(storedSizeBytes == plainSizeBytes) { "An uncompressed object's stored and plain sizes must match" }
            require(storedSha256 == plainSha256) { "An uncompressed object's stored and plain digests must match" }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ArchiveObject) return false
        if (recordVersion != other.recordVersion) return false
        if (objectId != other.objectId) return false
        if (compression != other.compression) return false
        if (storedSizeBytes != other.storedSizeBytes) return false
        if (plainSizeBytes != other.plainSizeBytes) return false
        if (storedSha256 != other.storedSha256) return false
        if (plainSha256 != other.plainSha256) return false
        return true
    }

    /**
     * Folds the same seven fields that equals compares, using 31 as the multiplier, so equal
     * objects get equal hashes; Int overflow wraps silently.
     */
    override fun hashCode(): Int {
        var result = recordVersion.hashCode()
        result = result * 31 + objectId.hashCode()
        result = result * 31 + compression.hashCode()
        result = result * 31 + storedSizeBytes.hashCode()
        result = result * 31 + plainSizeBytes.hashCode()
        result = result * 31 + storedSha256.hashCode()
        result = result * 31 + plainSha256.hashCode()
        return result
    }

    override fun toString(): String =
        "ArchiveObject(recordVersion=$recordVersion, objectId=$objectId, compression=$compression, " +
            "storedSizeBytes=$storedSizeBytes, plainSizeBytes=$plainSizeBytes, storedSha256=$storedSha256, " +
            "plainSha256=$plainSha256)"

    public companion object
}
