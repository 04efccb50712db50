/*
 * Flips a game's favorite flag by sending SetFavorite with the negation of the supplied snapshot's
 * value.
 */
package com.caltania.winns.gamedetail

import com.caltania.winns.library.CaltaniaGameLibraryPort

import dev.obnofen.core.domain.GameLibraryCommand
import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.core.model.GameId

internal suspend fun toggleFavoriteFromRoute(
    gameLibrary: CaltaniaGameLibraryPort,
    gameId: GameId,
    current: LibraryGame,
) {
    // With a stale snapshot, this sends the opposite of the old value.
    gameLibrary.execute(GameLibraryCommand.SetFavorite(gameId, !current.favorite))
}
