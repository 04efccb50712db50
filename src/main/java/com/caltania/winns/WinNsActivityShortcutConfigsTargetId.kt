/*
 * Wraps the game library port's targetId lookup as a (GameId) -> String? function and passes the
 * port's result, null included, straight through.
 */
package com.caltania.winns

import com.caltania.winns.library.CaltaniaGameLibraryPort
import dev.obnofen.core.model.GameId

internal class WinNsActivityShortcutConfigsTargetId(
    private val port: CaltaniaGameLibraryPort,
) : (GameId) -> String? {
    override fun invoke(gameId: GameId): String? =
        port.targetId(gameId)
}
