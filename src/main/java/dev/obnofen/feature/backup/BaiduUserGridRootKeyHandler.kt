/*
 * Handles keys on the root element of the grid. Confirm keys request a refresh of the user files
 * when file management is allowed. Arrow keys on key-down move focus left to the rail, up to the
 * tabs, or down to the first enabled toolbar action. When no action is enabled, down falls back to
 * the file grid through focusFiles. Right is swallowed, and any other key passes on.
 */
package dev.obnofen.feature.backup

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import kotlinx.coroutines.CoroutineScope

private class BaiduUserGridRootKeyHandler(
    private val canManageFiles: Boolean,
    private val onAction: (BackupUiAction) -> Unit,
    private val returnToRail: () -> Unit,
    private val onMoveUpToTabs: () -> Unit,
    private val toolbar: List<UserFileToolbarAction>,
    private val focus: HandheldFocusCoordinator,
    private val state: BackupUiState,
    private val focusedFileIndexDelegate: MutableState<Int>,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val native = keyEvent.nativeKeyEvent
        val key = keyEvent.key
        return if (
            key == Key.DirectionCenter ||
            key == Key.Enter ||
            key == Key.ButtonA ||
            key == Key.Spacebar
        ) {
            // Confirm keys refresh on release only, but are consumed on every event.
            if (canManageFiles && keyEvent.type == KeyEventType.KeyUp && native.repeatCount == 0) {
                onAction(BackupUiAction.RefreshBaiduUserFiles)
            }
            true
        } else if (keyEvent.type != KeyEventType.KeyDown) {
            false
        } else {
            val moveLeft = key == Key.DirectionLeft || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT
            val moveUp = key == Key.DirectionUp || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP
            val moveDown = key == Key.DirectionDown || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN
            val moveRight = key == Key.DirectionRight || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_RIGHT
            when {
                moveLeft -> {
                    returnToRail()
                    true
                }
                moveUp -> {
                    onMoveUpToTabs()
                    true
                }
                moveDown -> {
                    // The first enabled toolbar action wins; with actions [disabled, enabled],
                    // focus goes to the focusId of the second.
                    val actionId = toolbar.firstOrNull { it.enabled }?.focusId
                    if (actionId == null) {
                        focusFiles(state, focus, focusedFileIndexDelegate, coroutineScope, gridState)
                    } else {
                        focus.requestFocus(actionId)
                    }
                    true
                }
                // Right is consumed without moving focus, which keeps the event from reaching any
                // other handler.
                moveRight -> true
                else -> false
            }
        }
    }
}
