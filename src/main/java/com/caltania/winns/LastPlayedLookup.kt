/*
 * Map-backed lookup of a game's last-played value, null when the entry is missing or stored as
 * null.
 */
package com.caltania.winns

import dev.obnofen.core.model.GameId

class LastPlayedLookup(
    private val lastPlayedByGameId: Map<GameId, Long?>,
) : (GameId) -> Long? {
    override fun invoke(gameId: GameId): Long? = lastPlayedByGameId[gameId]
}
