package dev.obnofen.core.backup.game

import dev.obnofen.core.model.GameId

/**
 * The local record of one game and its known cloud archives; a new record starts at revision 0.
 */
data class GameRecord(
    val schemaVersion: Int = 2,
    val gameId: GameId,
    val displayName: String,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val coverArtwork: GameArtworkReference? = null,
    val cloudArchives: List<CloudArchiveCard>,
    val revision: Long = 0L,
)
