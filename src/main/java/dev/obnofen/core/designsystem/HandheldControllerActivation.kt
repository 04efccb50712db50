/*
 * Two modifiers intercept handheld controller keys in Compose's preview pass, so a consumed key
 * never reaches parent handlers. Both map the native key code through
 * handheldDialogControllerAction, using the east-button setting read from
 * LocalHandheldEastButtonConfirms. handheldConfirmKey arms on a first key-down and fires onClick
 * only on a matching, non-canceled key-up while focused and enabled. handheldBackKey fires onBack
 * on any non-canceled key-up of Escape or the back-mapped button.
 */
package dev.obnofen.core.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Activates [onClick] when the configured handheld confirm button is pressed and released while this
 * control owns focus. The confirm key is consumed in the preview pass, before it can reach any parent.
 */
@Composable
fun Modifier.handheldConfirmKey(
    enabled: Boolean,
    focused: Boolean,
    onClick: () -> Unit,
): Modifier {
    val eastButtonConfirms = LocalHandheldEastButtonConfirms.current
    // One slot holds the key code of the armed key-down, or -1 when none is armed; remembering it
    // on focused, enabled and the button mapping clears it whenever any of them change.
    val pendingDown = remember(focused, enabled, eastButtonConfirms) { IntArray(1) { -1 } }
    return onPreviewKeyEvent(
        remember(focused, eastButtonConfirms, pendingDown, enabled, onClick) {
            { keyEvent: KeyEvent ->
                val event = keyEvent.nativeKeyEvent
                val controllerAction = handheldDialogControllerAction(keyCode = event.keyCode, eastButtonConfirms = eastButtonConfirms)
                val shouldConsume = focused && controllerAction == HandheldDialogControllerAction.CONFIRM
                when {
                    !shouldConsume -> false
                    // Only the first key-down arms; auto-repeats fall through to the else branch
                    // and are consumed without re-arming.
                    keyEvent.type == KeyEventType.KeyDown && event.repeatCount == 0 -> {
                        // A disabled control still swallows the key but leaves nothing armed.
                        pendingDown[0] = if (enabled) event.keyCode else -1
                        true
                    }
                    keyEvent.type == KeyEventType.KeyUp -> {
                        // Down with code K stores K, then up with K fires onClick; if focus
                        // changed in between, the slot was reset to -1 and nothing fires.
                        val shouldActivate = enabled && pendingDown[0] == event.keyCode && !event.isCanceled
                        pendingDown[0] = -1
                        if (shouldActivate) onClick()
                        true
                    }
                    else -> true
                }
            }
        }
    )
}

/**
 * Needs neither focus nor a prior key-down; it returns the consume decision even when disabled, so
 * a disabled control still blocks these keys from parents.
 */
@Composable
fun Modifier.handheldBackKey(
    enabled: Boolean = true,
    onBack: () -> Unit,
): Modifier {
    val eastButtonConfirms = LocalHandheldEastButtonConfirms.current
    return onPreviewKeyEvent(
        remember(eastButtonConfirms, enabled, onBack) {
            { keyEvent: KeyEvent ->
                val event = keyEvent.nativeKeyEvent
                val controllerAction = handheldDialogControllerAction(keyCode = event.keyCode, eastButtonConfirms = eastButtonConfirms)
                val shouldConsume = keyEvent.key == Key.Escape || controllerAction == HandheldDialogControllerAction.BACK
                if (shouldConsume && enabled && keyEvent.type == KeyEventType.KeyUp && !event.isCanceled) onBack()
                shouldConsume
            }
        }
    )
}
