/*
 * A dialog frame's key handling, written as a function value that takes a KeyEvent and returns a
 * Boolean. The handler consumes Back, Escape and the back-mapped controller button in every event
 * phase, and acts only on key-up. Its settings are fixed when the handler is built.
 */
package dev.obnofen.core.designsystem

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class HandheldDialogFrameKeyHandler(
    private val eastButtonConfirms: Boolean,
    private val imeVisible: Boolean,
    private val keyboard: SoftwareKeyboardController?,
    private val dismissEnabled: Boolean,
    private val onDismissRequest: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        val semanticControllerAction = handheldDialogControllerAction(
            keyCode = event.keyCode,
            eastButtonConfirms = eastButtonConfirms,
        )
        val shouldConsume = keyEvent.key == Key.Back ||
            keyEvent.key == Key.Escape ||
            semanticControllerAction == HandheldDialogControllerAction.BACK
        // The key-down is swallowed without action, so the paired key-up is the only trigger.
        if (shouldConsume && keyEvent.type == KeyEventType.KeyUp) {
            // With the soft keyboard showing, the first back press only hides it, and a second
            // press dismisses the dialog.
            if (imeVisible) keyboard?.hide() else if (dismissEnabled) onDismissRequest()
        }
        return shouldConsume
    }
}
