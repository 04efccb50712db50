package dev.obnofen.core.designsystem

import androidx.compose.ui.input.InputMode

/**
 * Decides whether a focus retry should stop: always while the pointer owns input, and in any
 * non-keyboard input mode once a keyboard session has been observed.
 */
class HandheldFocusRetryGuard internal constructor(
    initialMode: InputMode,
    private val pointerOwnsInput: () -> Boolean,
) {
    /**
     * Starting in keyboard mode counts as an observed keyboard session.
     */
    private var keyboardModeObserved = initialMode == InputMode.Keyboard

    fun shouldAbort(inputMode: InputMode): Boolean {
        if (pointerOwnsInput()) return true
        if (inputMode == InputMode.Keyboard) {
            keyboardModeObserved = true
            return false
        }
        // Until a keyboard session is seen, non-keyboard modes let the retry continue.
        return keyboardModeObserved
    }
}
