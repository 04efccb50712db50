package dev.obnofen.feature.backup

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.model.GameId
import dev.obnofen.input.controller.FocusDirection
import dev.obnofen.input.controller.FocusId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The upload button under the archive grid. */
internal val BACKUP_ARCHIVE_UPLOAD_FOCUS = FocusId("backup-open-upload-picker")

internal fun archiveGameFocus(gameId: GameId): FocusId = FocusId("backup-archive-${gameId.value}")

/** Where an arrow press in the archive grid sends focus. */
internal sealed interface ArchiveGridFocusTarget {
    data object Rail : ArchiveGridFocusTarget
    data object Upload : ArchiveGridFocusTarget
    data class Game(val index: Int) : ArchiveGridFocusTarget
}

internal fun KeyEvent.archiveFocusDirection(): FocusDirection? = when (key) {
    Key.DirectionUp -> FocusDirection.UP
    Key.DirectionDown -> FocusDirection.DOWN
    Key.DirectionLeft -> FocusDirection.LEFT
    Key.DirectionRight -> FocusDirection.RIGHT
    else -> null
}

/** Row-major moves inside the grid; the left edge goes to the rail and the top row upwards. */
internal fun moveArchiveGridFocus(
    currentIndex: Int,
    direction: FocusDirection,
    gameCount: Int,
    columns: Int,
    uploadEnabled: Boolean,
): ArchiveGridFocusTarget {
    if (gameCount <= 0) return if (uploadEnabled) ArchiveGridFocusTarget.Upload else ArchiveGridFocusTarget.Rail
    val safeColumns = columns.coerceAtLeast(1)
    val current = currentIndex.coerceIn(0, gameCount - 1)
    return when (direction) {
        FocusDirection.LEFT ->
            if (current % safeColumns == 0) ArchiveGridFocusTarget.Rail else ArchiveGridFocusTarget.Game(current - 1)
        FocusDirection.RIGHT -> ArchiveGridFocusTarget.Game(
            (current + 1).takeIf { current % safeColumns < safeColumns - 1 && it < gameCount } ?: current,
        )
        FocusDirection.UP ->
            if (current < safeColumns) ArchiveGridFocusTarget.Upload else ArchiveGridFocusTarget.Game(current - safeColumns)
        FocusDirection.DOWN -> ArchiveGridFocusTarget.Game((current + safeColumns).takeIf { it < gameCount } ?: current)
    }
}

/** Down from the last row: the upload button when it is enabled, else the refresh button. */
internal fun focusFooter(focus: HandheldFocusCoordinator, uploadEnabled: Boolean) {
    if (!uploadEnabled || !focus.requestFocus(BACKUP_ARCHIVE_UPLOAD_FOCUS)) focus.requestFocus(BACKUP_REFRESH_FOCUS)
}

/** Scrolls the lazy grid to the card first, since an off-screen card has no focus target yet. */
internal fun requestGridFocus(
    state: BackupUiState,
    onGameFocused: (GameId, Int) -> Unit,
    coroutineScope: CoroutineScope,
    gridState: LazyGridState,
    focus: HandheldFocusCoordinator,
    targetIndex: Int,
) {
    val game = state.archivedGames.getOrNull(targetIndex) ?: return
    onGameFocused(game.gameId, targetIndex)
    coroutineScope.launch {
        gridState.scrollToItem(targetIndex)
        withFrameNanos { }
        focus.requestFocus(archiveGameFocus(game.gameId))
    }
}
