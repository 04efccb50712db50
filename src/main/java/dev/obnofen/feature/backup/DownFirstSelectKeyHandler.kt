package dev.obnofen.feature.backup

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import dev.obnofen.core.designsystem.HandheldFocusCoordinator

// On key down, Down moves focus to the first container option. The select keys
// (DirectionCenter, Enter, ButtonA, Spacebar) open the search dialog unless the picker is busy;
// they are consumed either way.
internal class DownFirstSelectKeyHandler(
  private val allOptionIds: List<Int>,
  private val busy: Boolean,
  private val focus: HandheldFocusCoordinator,
  private val showSearchDialog: MutableState<Boolean>,
) {
  operator fun invoke(event: KeyEvent): Boolean {
    // Key up returns false even for keys this handler consumes on key down.
    if (event.type != KeyEventType.KeyDown) {
      return false
    }
    return when (event.key) {
      Key.DirectionDown -> {
        // With no options, Down is consumed and focus stays where it is.
        allOptionIds.firstOrNull()?.let { focus.requestFocus(containerOptionFocus(it)) }
        true
      }

      Key.DirectionCenter, Key.Enter, Key.ButtonA, Key.Spacebar -> {
        // While busy, the select key is swallowed without opening the dialog, so no other handler
        // sees it.
        if (!busy) showSearchDialog.value = true
        true
      }

      else -> {
        false
      }
    }
  }
}
