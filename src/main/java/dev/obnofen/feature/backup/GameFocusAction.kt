/*
 * Wraps a focus callback as a no-argument action bound to one game and its index.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.model.GameId

internal class GameFocusAction(
    private val onGameFocused: (GameId, Int) -> Unit,
    private val game: CloudGameArchiveUi,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // Each call reports the same game and index fixed at construction.
        onGameFocused(game.gameId, index)
    }
}
