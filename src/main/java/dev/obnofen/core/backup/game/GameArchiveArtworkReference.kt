/*
 * Points to one artwork file by relative object key, content digest, size and media type, and
 * checks the record when it is built. The version, size and digest rules run in init, so every
 * instance has passed them, and equality and hashing cover all five properties.
 */
package dev.obnofen.core.backup.game

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest

public class GameArchiveArtworkReference(
    recordVersion: Int,
    public val objectKey: PortableRelativePath,
    public val contentSha256: Sha256Digest,
    sizeBytes: Long,
    public val mediaType: GameArtworkMediaType,
) {
    public val recordVersion: Int = recordVersion
    public val sizeBytes: Long = sizeBytes

    init {
        // Only record version 1 is accepted, and the parameter has no default, so callers must
        // always pass it explicitly.
        require(recordVersion == 1) { "Unsupported archive artwork record" }
        // Artwork is limited to 16 MiB.
        require(sizeBytes in 1L..16_777_216L) { "Archive artwork size is invalid" }
        // The size check above allows 1 to 16_777_216 bytes (16 × 1024 × 1024), so a file of
        // 16_777_217 bytes fails and an empty one fails too. This line also refuses the digest
        // constant named EMPTY_CONTENT.
        require(contentSha256 != Sha256Digest.EMPTY_CONTENT) { "Archive artwork cannot use an empty digest" }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GameArchiveArtworkReference) return false
        if (recordVersion != other.recordVersion) return false
        if (objectKey != other.objectKey) return false
        if (contentSha256 != other.contentSha256) return false
        if (sizeBytes != other.sizeBytes) return false
        return mediaType == other.mediaType
    }

    /**
     * Folds the same five fields that equals compares, using 31 as the multiplier, so equal
     * references produce equal hashes.
     */
    override fun hashCode(): Int {
        var result = recordVersion.hashCode()
        result = result * 31 + objectKey.hashCode()
        result = result * 31 + contentSha256.hashCode()
        result = result * 31 + sizeBytes.hashCode()
        result = result * 31 + mediaType.hashCode()
        return result
    }

    override fun toString(): String =
        "GameArchiveArtworkReference(recordVersion=$recordVersion, objectKey=$objectKey, " +
            "contentSha256=$contentSha256, sizeBytes=$sizeBytes, mediaType=$mediaType)"

    public companion object
}
