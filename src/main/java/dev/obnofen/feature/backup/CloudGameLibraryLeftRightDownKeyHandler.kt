/*
 * Maps three key-down arrows to focus moves: LEFT back to the rail, RIGHT to the cancel target and
 * DOWN to the current cloud library tab.
 */
package dev.obnofen.feature.backup

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import dev.obnofen.core.designsystem.HandheldFocusCoordinator

internal class CloudGameLibraryLeftRightDownKeyHandler(
    private val returnToRail: () -> Unit,
    private val focus: HandheldFocusCoordinator,
    private val state: BackupUiState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        handle(event)

    private fun handle(event: KeyEvent): Boolean {
        // Anything but KeyDown returns false before the key is examined.
        if (event.type != KeyEventType.KeyDown) return false
        return when {
            event.key == Key.DirectionLeft -> {
                returnToRail()
                true
            }

            // RIGHT is the one extra arm here; UP and every other key fall to false.
            event.key == Key.DirectionRight -> {
                focus.requestFocus(BACKUP_BAIDU_CANCEL_FOCUS)
                true
            }

            event.key == Key.DirectionDown -> {
                // The tab focus id is derived from the cloudLibraryTab selected in state at press
                // time, so it follows the active tab.
                focus.requestFocus(cloudLibraryTabFocus(state.cloudLibraryTab))
                true
            }

            else -> false
        }
    }
}
