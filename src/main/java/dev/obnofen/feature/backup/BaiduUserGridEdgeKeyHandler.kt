/*
 * Handles key presses at the outer edge of the file grid. On key-down, left goes back to the rail,
 * up goes to the toolbar through focusToolbar, and down goes to the footer. Any other key, and any
 * key that is not a key-down, returns false so the event keeps propagating.
 */
package dev.obnofen.feature.backup

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import dev.obnofen.core.designsystem.HandheldFocusCoordinator

private class BaiduUserGridEdgeKeyHandler(
    private val returnToRail: () -> Unit,
    private val onMoveDownToFooter: () -> Unit,
    private val toolbar: List<UserFileToolbarAction>,
    private val focus: HandheldFocusCoordinator,
    private val onMoveUpToTabs: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val native = keyEvent.nativeKeyEvent
        // Only key-down is acted on, so one press triggers one move instead of one for its down
        // and one for its up event.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        val key = keyEvent.key
        // Each direction matches either the Compose key or the raw Android D-pad key code, so
        // either form of the event counts.
        val moveLeft = key == Key.DirectionLeft || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT
        val moveUp = key == Key.DirectionUp || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP
        val moveDown = key == Key.DirectionDown || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN
        return when {
            moveLeft -> {
                returnToRail()
                true
            }
            moveUp -> {
                focusToolbar(toolbar, focus, onMoveUpToTabs)
                true
            }
            moveDown -> {
                onMoveDownToFooter()
                true
            }
            else -> false
        }
    }
}
