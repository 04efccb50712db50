package dev.obnofen.feature.gamecenter

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/**
 * A gamepad face or start button seen by the uploaded-games page: B commits (leaves), A activates
 * the focused element and Start opens the menu. pressed is true for the first key-down of a press.
 */
internal class HandheldActivation(val kind: Kind, val pressed: Boolean) {
    enum class Kind { COMMIT, ACTIVATE, MENU }
}

/** Null for every key that is not a gamepad A, B or Start button. */
internal fun handheldActivationFromKey(event: KeyEvent): HandheldActivation? {
    val native = event.nativeKeyEvent
    val kind = when (native.keyCode) {
        NativeKeyEvent.KEYCODE_BUTTON_B -> HandheldActivation.Kind.COMMIT
        NativeKeyEvent.KEYCODE_BUTTON_A -> HandheldActivation.Kind.ACTIVATE
        NativeKeyEvent.KEYCODE_BUTTON_START -> HandheldActivation.Kind.MENU
        else -> return null
    }
    return HandheldActivation(kind, event.type == KeyEventType.KeyDown && native.repeatCount == 0)
}

/**
 * Acts at once on the press rather than on release; the release and repeats are consumed without
 * acting, so one press acts once.
 */
internal fun consumeImmediateHandheldActivation(
    event: HandheldActivation,
    onCommit: () -> Unit,
    onActivate: () -> Unit,
    onMenu: () -> Unit,
): Boolean {
    if (event.pressed) {
        when (event.kind) {
            HandheldActivation.Kind.COMMIT -> onCommit()
            HandheldActivation.Kind.ACTIVATE -> onActivate()
            HandheldActivation.Kind.MENU -> onMenu()
        }
    }
    return true
}
