/*
 * Routes key-down arrows: LEFT focuses the resume target and DOWN focuses the current cloud
 * library tab, while other keys return false.
 */
package dev.obnofen.feature.backup

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import dev.obnofen.core.designsystem.HandheldFocusCoordinator

internal class CloudGameLibraryLeftResumeDownKeyHandler(
    private val focus: HandheldFocusCoordinator,
    private val state: BackupUiState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        handle(event)

    private fun handle(event: KeyEvent): Boolean {
        // Non-KeyDown events return false, so releases reach other handlers.
        if (event.type != KeyEventType.KeyDown) return false
        return when {
            // Unlike the neighbouring handlers, LEFT here does not return to the rail; it moves
            // focus to the resume target instead.
            event.key == Key.DirectionLeft -> {
                focus.requestFocus(BACKUP_BAIDU_RESUME_FOCUS)
                true
            }

            event.key == Key.DirectionDown -> {
                // The tab focus id follows the cloudLibraryTab held in state when the key is
                // pressed.
                focus.requestFocus(cloudLibraryTabFocus(state.cloudLibraryTab))
                true
            }

            else -> false
        }
    }
}
