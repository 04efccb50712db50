/*
 * Adapts the game library port's targetId lookup to a (GameId) -> String? function and returns the
 * port's result unchanged, null included.
 */
package com.caltania.winns

import com.caltania.winns.library.CaltaniaGameLibraryPort
import dev.obnofen.core.model.GameId

internal class WinNsActivitySaveBindingsTargetId(
    private val port: CaltaniaGameLibraryPort,
) : (GameId) -> String? {
    override fun invoke(gameId: GameId): String? =
        port.targetId(gameId)
}
