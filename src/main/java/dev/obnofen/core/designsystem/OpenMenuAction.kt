/*
 * Opens the file's menu: the shared menu key becomes its relative path, and any pending return
 * focus is cleared.
 */
package dev.obnofen.core.designsystem

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class OpenMenuAction(
    private val file: HandheldFileItem,
    private val menuReturnFocusDelegate: MutableState<FocusRequester?>,
    private val menuKeyDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke(): Unit {
        // Drops the focus target that an earlier close stored.
        menuReturnFocusDelegate.value = null
        menuKeyDelegate.value = file.relativePath
    }
}
