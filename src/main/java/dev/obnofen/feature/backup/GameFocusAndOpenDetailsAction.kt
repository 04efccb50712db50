/*
 * Bundles two steps for one archived game into a no-argument action: reporting its focus, then
 * requesting that its details open.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.model.GameId

internal class GameFocusAndOpenDetailsAction(
    private val onGameFocused: (GameId, Int) -> Unit,
    private val game: CloudGameArchiveUi,
    private val index: Int,
    private val onAction: (BackupUiAction) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Focus is reported first, and the open-details action follows on every call.
        onGameFocused(game.gameId, index)
        onAction(BackupUiAction.OpenArchiveDetails(game.gameId))
    }
}
