/*
 * Closes the file menu: the shared menu key becomes null, and this item's focus requester is
 * stored so focus can return to it.
 */
package dev.obnofen.core.designsystem

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class CloseMenuAction(
    private val itemFocus: FocusRequester,
    private val menuKeyDelegate: MutableState<String?>,
    private val menuReturnFocusDelegate: MutableState<FocusRequester?>,
) : () -> Unit {
    override fun invoke(): Unit {
        menuKeyDelegate.value = null
        menuReturnFocusDelegate.value = itemFocus
    }
}
