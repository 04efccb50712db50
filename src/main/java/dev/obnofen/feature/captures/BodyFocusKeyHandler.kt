package dev.obnofen.feature.captures

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Consumes the Up and Down arrow keys when [text] is set; on key down it also moves focus
 * to the body via [bodyFocus]. All other keys are left unconsumed.
 */
internal class BodyFocusKeyHandler(
    private val text: Boolean,
    private val bodyFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val read = text && event.key in setOf(Key.DirectionUp, Key.DirectionDown)
        // Focus is requested only on KeyDown, so one press and release moves focus once, while the
        // matching KeyUp is still consumed.
        if (read && event.type == KeyEventType.KeyDown) bodyFocus.requestFocus()
        return read
    }
}
