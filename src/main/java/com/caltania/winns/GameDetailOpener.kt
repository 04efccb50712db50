/*
 * Function object that opens a game's detail screen by writing two shared Compose state holders.
 */
package com.caltania.winns

import androidx.compose.runtime.MutableState
import dev.obnofen.core.model.GameId

internal class GameDetailOpener(
    private val gameDetailReturnDestination: MutableState<WinNsDestination>,
    private val destination: MutableState<WinNsDestination>,
) : (GameId) -> Unit {
    override fun invoke(gameId: GameId) {
        // The return destination is set before the screen switch and is always Library, whatever
        // screen the call came from.
        gameDetailReturnDestination.value = WinNsDestination.Library
        destination.value = WinNsDestination.GameDetail(gameId = gameId)
    }
}
