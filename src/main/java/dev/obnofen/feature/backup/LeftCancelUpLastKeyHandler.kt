package dev.obnofen.feature.backup

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import dev.obnofen.core.designsystem.HandheldFocusCoordinator

// On key down, Left moves focus to the CANCEL button and Up moves it to the last container
// option. Other keys are left unhandled.
internal class LeftCancelUpLastKeyHandler(
  private val focus: HandheldFocusCoordinator,
  private val allOptionIds: List<Int>,
) {
  operator fun invoke(event: KeyEvent): Boolean {
    // Only key down acts. Key up returns false and is left unhandled.
    if (event.type != KeyEventType.KeyDown) {
      return false
    }
    return when (event.key) {
      Key.DirectionLeft -> {
        focus.requestFocus(CONTAINER_PICKER_CANCEL_FOCUS)
        true
      }

      Key.DirectionUp -> {
        // An empty option list still consumes Up without moving focus, so the event does not fall
        // through.
        allOptionIds.lastOrNull()?.let { focus.requestFocus(containerOptionFocus(it)) }
        true
      }

      else -> {
        false
      }
    }
  }
}
