/*
 * Handles key-down presses on the toolbar action at position index. Left and right step to the
 * nearest enabled action on that side, skipping disabled ones. Up tries the refresh control, and
 * down enters the file grid through focusFiles. Key-up events and unlisted keys return false.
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

private class BaiduUserGridToolbarKeyHandler(
    private val toolbar: List<UserFileToolbarAction>,
    private val index: Int,
    private val returnToRail: () -> Unit,
    private val focus: HandheldFocusCoordinator,
    private val onMoveUpToTabs: () -> Unit,
    private val state: BackupUiState,
    private val focusedFileIndexDelegate: MutableState<Int>,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val native = keyEvent.nativeKeyEvent
        if (keyEvent.type != KeyEventType.KeyDown) return false
        val key = keyEvent.key
        val moveLeft = key == Key.DirectionLeft || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT
        val moveRight = key == Key.DirectionRight || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_RIGHT
        val moveUp = key == Key.DirectionUp || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP
        val moveDown = key == Key.DirectionDown || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN
        return when {
            moveLeft -> {
                // take(index) keeps only the actions before this one; with index 2 and actions
                // [enabled, disabled, current], focus goes to position 0, and with none enabled
                // the rail takes focus.
                val previous = toolbar.take(index).lastOrNull { it.enabled }?.focusId
                if (previous == null) returnToRail() else focus.requestFocus(previous)
                true
            }
            moveRight -> {
                // drop(index + 1) keeps the actions after this one; when none is enabled the key
                // is still consumed, so right on the last action does nothing.
                toolbar.drop(index + 1).firstOrNull { it.enabled }
                    ?.let { focus.requestFocus(it.focusId) }
                true
            }
            moveUp -> {
                // When requestFocus returns false for the refresh target, the tabs are asked to
                // take focus instead.
                if (!focus.requestFocus(BAIDU_USER_REFRESH_FOCUS)) {
                    onMoveUpToTabs()
                }
                true
            }
            moveDown -> {
                focusFiles(state, focus, focusedFileIndexDelegate, coroutineScope, gridState)
                true
            }
            else -> false
        }
    }
}
