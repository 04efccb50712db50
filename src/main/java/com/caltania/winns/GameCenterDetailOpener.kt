/*
 * Opens a game's detail screen from the game center, first recording GameCenter as the return
 * target and then switching the destination to that game's detail.
 */
package com.caltania.winns

import androidx.compose.runtime.MutableState
import dev.obnofen.core.model.GameId

internal class GameCenterDetailOpener(
    private val gameDetailReturnDestinationDelegate: MutableState<WinNsDestination>,
    private val destinationDelegate: MutableState<WinNsDestination>,
) : (GameId) -> Unit {
    override fun invoke(id: GameId) {
        gameDetailReturnDestinationDelegate.value = WinNsDestination.GameCenter
        destinationDelegate.value = WinNsDestination.GameDetail(id)
    }
}
