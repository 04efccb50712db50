/*
 * Three-way result for binding options: a ready option list with the current binding, a
 * non-shortcut case, or an unavailable reason.
 */
package com.caltania.winns.backup.save

sealed interface OssSaveShortcutBindingOptions {
    data class Ready(
        val currentCanonicalGameId: String?,
        val currentTitle: String?,
        val options: List<OssSaveShortcutBindingOption>,
    ) : OssSaveShortcutBindingOptions

    data object NotAShortcut : OssSaveShortcutBindingOptions

    data class Unavailable(val reason: String) : OssSaveShortcutBindingOptions
}
