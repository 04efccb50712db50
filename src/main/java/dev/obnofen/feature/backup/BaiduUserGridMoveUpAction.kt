/*
 * Moves file focus up one row in the four-column grid, or to the toolbar from the top row.
 */
package dev.obnofen.feature.backup

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import kotlinx.coroutines.CoroutineScope

private class BaiduUserGridMoveUpAction(
    private val index: Int,
    private val toolbar: List<UserFileToolbarAction>,
    private val focus: HandheldFocusCoordinator,
    private val onMoveUpToTabs: () -> Unit,
    private val state: BackupUiState,
    private val coroutineScope: CoroutineScope,
    private val focusedFileIndexDelegate: MutableState<Int>,
    private val gridState: LazyGridState,
) : () -> Unit {
    override fun invoke() {
        // The first row leads up to the toolbar.
        if (index < 4) {
            focusToolbar(toolbar, focus, onMoveUpToTabs)
        } else {
            // Subtracting four keeps the column, so index 6 goes to 2; only indices 4 and up reach
            // here, so the target is never negative.
            requestFileFocus(state, coroutineScope, focusedFileIndexDelegate, gridState, focus, index - 4)
        }
    }
}
