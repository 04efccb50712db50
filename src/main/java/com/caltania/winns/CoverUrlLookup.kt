/*
 * Wraps a fixed map as a function that gives a game's cover URL, or null when the map has no
 * entry.
 */
package com.caltania.winns

import dev.obnofen.core.model.GameId

class CoverUrlLookup(
    private val coverUrlsByGameId: Map<GameId, String>,
) : (GameId) -> String? {
    override fun invoke(gameId: GameId): String? = coverUrlsByGameId[gameId]
}
