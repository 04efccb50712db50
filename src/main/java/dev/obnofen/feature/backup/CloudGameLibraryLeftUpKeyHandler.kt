/*
 * Handles key-down LEFT by returning to the rail and key-down UP by focusing the current cloud
 * library tab; other keys stay unconsumed.
 */
package dev.obnofen.feature.backup

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import dev.obnofen.core.designsystem.HandheldFocusCoordinator

internal class CloudGameLibraryLeftUpKeyHandler(
    private val returnToRail: () -> Unit,
    private val focus: HandheldFocusCoordinator,
    private val state: BackupUiState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        handle(event)

    private fun handle(event: KeyEvent): Boolean {
        // Key-up and other non-KeyDown events return false without checking the key.
        if (event.type != KeyEventType.KeyDown) return false
        return when {
            event.key == Key.DirectionLeft -> {
                returnToRail()
                true
            }

            event.key == Key.DirectionUp -> {
                // The target is the tab focus id computed from state.cloudLibraryTab on each
                // press, so it tracks the selected tab.
                focus.requestFocus(cloudLibraryTabFocus(state.cloudLibraryTab))
                true
            }

            else -> false
        }
    }
}
