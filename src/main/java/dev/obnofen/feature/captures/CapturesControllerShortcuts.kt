/*
 * Adds a preview key handler that turns controller and keyboard keys into captures actions. Back
 * keys work even when the handler is disabled. Y and X work only when it is enabled and the event
 * is not an auto-repeat. On key down they call prepareForControllerFocus, and on key up they
 * dispatch the action.
 */
package dev.obnofen.feature.captures

import android.view.KeyEvent
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

internal fun Modifier.capturesControllerShortcuts(
    selected: ArtifactItemUi?,
    enabled: Boolean,
    prepareForControllerFocus: () -> Unit,
    onAction: (CapturesUiAction) -> Unit,
): Modifier {
    return onPreviewKeyEvent { keyEvent ->
        val nativeCode = keyEvent.nativeKeyEvent.keyCode
        val isBackKey = keyEvent.key == Key.ButtonB || keyEvent.key == Key.Back ||
            keyEvent.key == Key.Escape || nativeCode == KeyEvent.KEYCODE_BUTTON_B ||
            nativeCode == KeyEvent.KEYCODE_BACK
        // Back is always consumed, but only acted on when the key is released.
        if (isBackKey) {
            if (keyEvent.type == KeyEventType.KeyUp) {
                onAction(CapturesUiAction.Back)
            }
            return@onPreviewKeyEvent true
        }
        // Returning false on a disabled handler or a held-key repeat passes the event on
        // unhandled, so holding a button does not fire its action again.
        if (!enabled || keyEvent.nativeKeyEvent.repeatCount > 0) return@onPreviewKeyEvent false
        val eventAction = when {
            keyEvent.key == Key.ButtonY || nativeCode == KeyEvent.KEYCODE_BUTTON_Y ->
                CapturesUiAction.FilterRequested
            // With no selected item, X gives null and the event is not consumed.
            keyEvent.key == Key.ButtonX || nativeCode == KeyEvent.KEYCODE_BUTTON_X ->
                selected?.let(CapturesUiAction::DeleteRequested)
            else -> null
        } ?: return@onPreviewKeyEvent false

        // Y and X consume the key down to prepare focus and consume the key up to send the action,
        // so each press gives exactly one action.
        when (keyEvent.type) {
            KeyEventType.KeyDown -> {
                prepareForControllerFocus()
                true
            }

            KeyEventType.KeyUp -> {
                onAction(eventAction)
                true
            }

            else -> false
        }
    }
}
