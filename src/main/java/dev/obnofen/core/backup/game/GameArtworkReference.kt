package dev.obnofen.core.backup.game

import dev.obnofen.core.backup.Sha256Digest

/**
 * A locally stored cover image, addressed by its content digest.
 */
data class GameArtworkReference(
    val contentSha256: Sha256Digest,
    val mediaType: GameArtworkMediaType,
    val sizeBytes: Long,
)
