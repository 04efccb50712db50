/*
 * Moves file focus down one row in the four-column grid, or hands off to the footer when no row
 * follows.
 */
package dev.obnofen.feature.backup

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import kotlinx.coroutines.CoroutineScope

private class BaiduUserGridMoveDownAction(
    private val index: Int,
    private val state: BackupUiState,
    private val onMoveDownToFooter: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val focusedFileIndexDelegate: MutableState<Int>,
    private val gridState: LazyGridState,
    private val focus: HandheldFocusCoordinator,
) : () -> Unit {
    override fun invoke() {
        // Integer division rounds down to the first index of the row; index 6 gives 6 / 4 * 4 = 4,
        // so the next row starts at 8.
        val currentRowStart = index / 4 * 4
        val nextRowStart = currentRowStart + 4
        if (nextRowStart >= state.baiduUserFiles.size) {
            onMoveDownToFooter()
        } else {
            // The target is clamped to the last file when the next row is short; with 10 files,
            // index 7 moves to 9 rather than 11.
            requestFileFocus(
                state,
                coroutineScope,
                focusedFileIndexDelegate,
                gridState,
                focus,
                (index + 4).coerceAtMost(state.baiduUserFiles.lastIndex),
            )
        }
    }
}
