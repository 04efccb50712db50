/*
 * Identifies a save blob by its size and SHA-256 digest, validated on construction.
 */
package dev.obnofen.core.backup.save

import dev.obnofen.core.backup.Sha256Digest

data class SaveBlobDescriptor(
    val recordVersion: Int = 1,
    val sizeBytes: Long,
    val sha256: Sha256Digest,
) {
    init {
        require(recordVersion == 1) { "Unsupported save blob record version" }
        // Zero-size blobs are excluded, which is why the empty-content digest is refused next.
        require(sizeBytes > 0) { "Save blob size must be positive" }
        require(sha256 != Sha256Digest.EMPTY_CONTENT) {
            "A non-empty save blob cannot declare the empty-content digest"
        }
    }
}
