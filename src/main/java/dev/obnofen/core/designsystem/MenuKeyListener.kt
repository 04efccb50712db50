/*
 * Filters an item's key events so the menu keys open its action menu through the supplied
 * callback.
 */
package dev.obnofen.core.designsystem

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Consumes Menu/Start key events and opens the menu once the key is released.
internal class MenuKeyListener(
    private val hasActions: Boolean,
    private val openMenu: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        val menuEvent = event.key == Key.Menu || event.key == Key.ButtonStart
        // Opens only on a non-repeated key-up and only if hasActions; key-down events are consumed
        // without opening anything.
        if (event.type == KeyEventType.KeyUp && native.repeatCount == 0 && menuEvent && hasActions) {
            openMenu()
        }
        // Other keys return false and pass on.
        return menuEvent
    }
}
