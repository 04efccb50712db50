/*
 * Turns directional key presses on the archived-game grid into focus moves. It finds the focused
 * game by focusedGameId. First-column LEFT goes to the rail, top-row UP goes to the current cloud
 * library tab, and last-row DOWN goes to the footer. Every other move is handed to
 * moveArchiveGridFocus, and its target is then dispatched to the rail, the tab or requestGridFocus
 * for a game cell.
 */
package dev.obnofen.feature.backup

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.model.GameId
import dev.obnofen.input.controller.FocusDirection

import kotlinx.coroutines.CoroutineScope

internal class CloudGameLibraryGridKeyHandler(
    private val state: BackupUiState,
    private val returnToRail: () -> Unit,
    private val focus: HandheldFocusCoordinator,
    private val uploadEnabled: Boolean,
    private val focusedGameId: GameId?,
    private val onGameFocused: (GameId, Int) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        handle(event)

    private fun handle(event: KeyEvent): Boolean {
        // Events with no grid direction return false, so other handlers can take them.
        val direction = event.archiveFocusDirection() ?: return false
        // Other event types for a direction key are consumed without moving focus.
        if (event.type != KeyEventType.KeyDown) return true
        // An unmatched or null focusedGameId gives -1 here, which is clamped to 0, so focus is
        // treated as resting on the first game.
        val currentIndex =
            state.archivedGames.indexOfFirst { it.gameId == focusedGameId }.coerceAtLeast(0)
        // The archive grid is laid out in rows of four games.
        when {
            // Example: index 8 gives 8 % 4 == 0, which is the first column, so LEFT goes to the
            // rail.
            direction == FocusDirection.LEFT && currentIndex % 4 == 0 -> {
                returnToRail()
            }
            direction == FocusDirection.UP && currentIndex < 4 -> {
                focus.requestFocus(cloudLibraryTabFocus(state.cloudLibraryTab))
            }
            // Last-row check: with 10 games, lastIndex 9 is row 2, so DOWN from index 8 reaches
            // the footer. An empty list gives -1 / 4 == 0, so index 0 counts as the last row.
            direction == FocusDirection.DOWN &&
                currentIndex / 4 ==
                state.archivedGames.lastIndex / 4 -> {
                focusFooter(focus, uploadEnabled)
            }
            else -> {
                // Only moves not caught by the edge checks above reach the shared grid helper,
                // which also receives uploadEnabled.
                when (
                    val target = moveArchiveGridFocus(
                        currentIndex = currentIndex,
                        direction = direction,
                        gameCount = state.archivedGames.size,
                        columns = 4,
                        uploadEnabled = uploadEnabled,
                    )
                ) {
                    ArchiveGridFocusTarget.Rail -> returnToRail()
                    ArchiveGridFocusTarget.Upload ->
                        focus.requestFocus(cloudLibraryTabFocus(state.cloudLibraryTab))
                    is ArchiveGridFocusTarget.Game ->
                        requestGridFocus(
                            state = state,
                            onGameFocused = onGameFocused,
                            coroutineScope = coroutineScope,
                            gridState = gridState,
                            focus = focus,
                            targetIndex = target.index,
                        )
                }
            }
        }
        return true
    }
}
