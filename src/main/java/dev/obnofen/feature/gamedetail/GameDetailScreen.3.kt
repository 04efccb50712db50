package dev.obnofen.feature.gamedetail

import android.view.KeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun DetailRow(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(0.24f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Maps controller buttons to detail actions; back keys are always consumed.
private fun Modifier.gameDetailControllerShortcuts(
    state: GameDetailUiState,
    onAction: (GameDetailUiAction) -> Unit,
): Modifier =
    onPreviewKeyEvent { keyEvent ->
        val nativeKeyCode = keyEvent.nativeKeyEvent.keyCode
        // Both the Compose key and the native key code are checked, so a button is matched even if
        // it maps to only one of them.
        val isBackShortcut = keyEvent.key == Key.ButtonB ||
            keyEvent.key == Key.Back ||
            keyEvent.key == Key.Escape ||
            nativeKeyCode == KeyEvent.KEYCODE_BUTTON_B ||
            nativeKeyCode == KeyEvent.KEYCODE_BACK
        if (isBackShortcut) {
            // Both key-down and key-up are consumed, but Back fires only on key-up, so one press
            // sends one action and the down event never reaches focused children.
            if (keyEvent.type == KeyEventType.KeyUp) {
                onAction(GameDetailUiAction.Back)
            }
            return@onPreviewKeyEvent true
        }

        val action = when {
            // While options are shown, no game is loaded or a launch is running, shortcuts return
            // false and the key passes on to other handlers.
            state.optionsVisible || state.game == null || state.launching -> null
            keyEvent.key == Key.ButtonX || nativeKeyCode == KeyEvent.KEYCODE_BUTTON_X -> {
                GameDetailUiAction.OptionsRequested
            }
            keyEvent.key == Key.ButtonY || nativeKeyCode == KeyEvent.KEYCODE_BUTTON_Y -> {
                GameDetailUiAction.FavoriteToggled
            }
            keyEvent.key == Key.ButtonStart || nativeKeyCode == KeyEvent.KEYCODE_BUTTON_START -> {
                GameDetailUiAction.AdvancedSettingsRequested
            }
            // Minus and Select both request delete.
            keyEvent.key == Key.Minus ||
                nativeKeyCode == KeyEvent.KEYCODE_BUTTON_SELECT ||
                nativeKeyCode == KeyEvent.KEYCODE_MINUS -> {
                GameDetailUiAction.DeleteRequested
            }
            else -> null
        }
        if (action == null) {
            false
        } else {
            // Same key-up rule as Back: the action fires once per press, and both events are
            // consumed.
            if (keyEvent.type == KeyEventType.KeyUp) {
                onAction(action)
            }
            true
        }
    }
