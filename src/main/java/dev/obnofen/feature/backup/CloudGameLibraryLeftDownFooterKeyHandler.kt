/*
 * Handles key-down arrows for a cloud library element: LEFT returns to the rail and DOWN focuses
 * the current cloud library tab.
 */
package dev.obnofen.feature.backup

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import dev.obnofen.core.designsystem.HandheldFocusCoordinator

internal class CloudGameLibraryLeftDownFooterKeyHandler(
    private val returnToRail: () -> Unit,
    private val focus: HandheldFocusCoordinator,
    private val state: BackupUiState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        handle(event)

    private fun handle(event: KeyEvent): Boolean {
        // Only key-down events act; key-up and other types return false, so other handlers still
        // see them.
        if (event.type != KeyEventType.KeyDown) return false
        return when {
            event.key == Key.DirectionLeft -> {
                returnToRail()
                true
            }

            // The tab target is read from state.cloudLibraryTab on each press. Keys other than
            // LEFT and DOWN return false.
            event.key == Key.DirectionDown -> {
                focus.requestFocus(cloudLibraryTabFocus(state.cloudLibraryTab))
                true
            }

            else -> false
        }
    }
}
