/*
 * Pairs a GameId with the title and cover URL of an uploaded game.
 */
package dev.obnofen.core.domain

import dev.obnofen.core.model.GameId

data class UploadedGameCover(
    val gameId: GameId,
    val title: String,
    val coverUrl: String,
)
