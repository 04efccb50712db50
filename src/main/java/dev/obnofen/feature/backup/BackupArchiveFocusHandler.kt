/*
 * Tracks which archive entry has focus: invoking it with a game id and index writes both into the
 * two shared Compose states, the game id first.
 */
package dev.obnofen.feature.backup

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import dev.obnofen.core.model.GameId

internal class BackupArchiveFocusHandler(
    private val focusedArchiveGameId: MutableState<GameId?>,
    private val focusedArchiveIndex: MutableIntState,
) : (GameId, Int) -> Unit {
    override fun invoke(gameId: GameId, index: Int) {
        focusedArchiveGameId.value = gameId
        focusedArchiveIndex.intValue = index
    }
}
