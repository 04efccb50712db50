/*
 * Maps a target id string to a GameId through the library port, passing its nullable result
 * straight through.
 */
package com.caltania.winns

import com.caltania.winns.library.CaltaniaGameLibraryPort
import dev.obnofen.core.model.GameId

internal class GameIdLookup(
    private val library: CaltaniaGameLibraryPort,
) : (String) -> GameId? {
    override fun invoke(targetId: String): GameId? = library.gameIdForTarget(targetId)
}
