/*
 * Handles directional keys on the backup screen's section rail and moves focus through the shared
 * HandheldFocusCoordinator. Up is consumed only when the first BackupSection's rail button holds
 * focus. Right is consumed whatever holds focus and sends focus to the library entry for
 * GAME_ARCHIVES, or to the content area for any other section. All other keys return false so they
 * pass on to other handlers.
 */
package dev.obnofen.feature.backup

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.input.controller.FocusId

// Up on the first rail section's button jumps to the membership card; right leaves the rail for the section content.
internal class BackupScreenKeyHandler(
    private val section: BackupSection,
    private val modalVisible: Boolean,
    private val focus: HandheldFocusCoordinator,
    private val libraryEntryFocus: FocusId,
    private val activeRailSection: MutableState<BackupSection?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        return when {
            event.key == Key.DirectionUp && focus.isFocused(backupSectionFocus(BackupSection.entries.first())) -> {
                // Both branches return true on key down and key up, so the event is consumed even
                // while a modal is shown. Focus moves only on key down when no modal is visible.
                if (event.type == KeyEventType.KeyDown && !modalVisible) {
                    focus.requestFocus(BACKUP_MEMBERSHIP_FOCUS)
                }
                true
            }
            // Right matches either the Compose key or the native DPAD_RIGHT key code.
            event.key == Key.DirectionRight || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (event.type == KeyEventType.KeyDown && !modalVisible) {
                    activeRailSection.value = null
                    focus.requestFocus(
                        if (section == BackupSection.GAME_ARCHIVES) {
                            libraryEntryFocus
                        } else {
                            BACKUP_CONTENT_FOCUS
                        },
                    )
                }
                true
            }
            else -> false
        }
    }
}
