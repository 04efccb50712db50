/*
 * Routes key-down LEFT back to the rail and key-down DOWN to the selected cloud library tab; all
 * other keys stay unhandled.
 */
package dev.obnofen.feature.backup

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import dev.obnofen.core.designsystem.HandheldFocusCoordinator

internal class CloudGameLibraryLeftDownKeyHandler(
    private val returnToRail: () -> Unit,
    private val focus: HandheldFocusCoordinator,
    private val state: BackupUiState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        handle(event)

    private fun handle(event: KeyEvent): Boolean {
        // Anything but KeyDown returns false before the key is checked, so releases pass through
        // untouched.
        if (event.type != KeyEventType.KeyDown) return false
        return when {
            event.key == Key.DirectionLeft -> {
                returnToRail()
                true
            }

            // The focus id comes from cloudLibraryTabFocus applied to the tab selected in state at
            // the time of the press.
            event.key == Key.DirectionDown -> {
                focus.requestFocus(cloudLibraryTabFocus(state.cloudLibraryTab))
                true
            }

            else -> false
        }
    }
}
