package dev.obnofen.feature.backup

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import dev.obnofen.core.designsystem.HandheldFocusCoordinator

// On key down, Right moves focus to the CONFIRM button and Up moves it to the last container
// option. Other keys are left unhandled.
internal class RightConfirmUpLastKeyHandler(
  private val focus: HandheldFocusCoordinator,
  private val allOptionIds: List<Int>,
) {
  operator fun invoke(event: KeyEvent): Boolean {
    // Only key down acts. Key up and other event types return false, so they are not consumed
    // here.
    if (event.type != KeyEventType.KeyDown) {
      return false
    }
    return when (event.key) {
      Key.DirectionRight -> {
        focus.requestFocus(CONTAINER_PICKER_CONFIRM_FOCUS)
        true
      }

      Key.DirectionUp -> {
        // With no options, Up is still consumed but focus does not move.
        allOptionIds.lastOrNull()?.let { focus.requestFocus(containerOptionFocus(it)) }
        true
      }

      else -> {
        false
      }
    }
  }
}
