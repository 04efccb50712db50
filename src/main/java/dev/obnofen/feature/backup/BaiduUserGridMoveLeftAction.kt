/*
 * Moves file focus one column left in the grid, or returns to the rail from the first column.
 */
package dev.obnofen.feature.backup

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import kotlinx.coroutines.CoroutineScope

private class BaiduUserGridMoveLeftAction(
    private val index: Int,
    private val returnToRail: () -> Unit,
    private val state: BackupUiState,
    private val coroutineScope: CoroutineScope,
    private val focusedFileIndexDelegate: MutableState<Int>,
    private val gridState: LazyGridState,
    private val focus: HandheldFocusCoordinator,
) : () -> Unit {
    override fun invoke() {
        // The grid has four columns; the first column leads back to the rail.
        if (index % 4 == 0) {
            returnToRail()
        } else {
            // Index 5 moves to 4, while index 4 goes to the rail because 4 % 4 == 0, so focus
            // never wraps onto the last column of the previous row.
            requestFileFocus(state, coroutineScope, focusedFileIndexDelegate, gridState, focus, index - 1)
        }
    }
}
