/*
 * Turns a plain game-id callback into a coroutine that runs launchGameById.
 */
package com.caltania.winns

import androidx.lifecycle.lifecycleScope
import dev.obnofen.core.model.GameId
import kotlinx.coroutines.launch

class GameLaunchHandler(
    private val activity: WinNsActivity,
) : (GameId) -> Unit {
    override fun invoke(gameId: GameId) {
        // lifecycleScope cancels this coroutine if the activity is destroyed.
        activity.lifecycleScope.launch { activity.launchGameById(gameId) }
    }
}
