/*
 * Moves file focus one column right in the four-column grid and does nothing at the end of a row.
 */
package dev.obnofen.feature.backup

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import kotlinx.coroutines.CoroutineScope

private class BaiduUserGridMoveRightAction(
    private val index: Int,
    private val state: BackupUiState,
    private val coroutineScope: CoroutineScope,
    private val focusedFileIndexDelegate: MutableState<Int>,
    private val gridState: LazyGridState,
    private val focus: HandheldFocusCoordinator,
) : () -> Unit {
    override fun invoke() {
        // Both checks must hold: index 3 stays because 3 % 4 == 3 is the last column, and the last
        // file stays even mid-row, so focus neither wraps nor runs past the list.
        if (index % 4 < 3 && index < state.baiduUserFiles.lastIndex) {
            requestFileFocus(state, coroutineScope, focusedFileIndexDelegate, gridState, focus, index + 1)
        }
    }
}
