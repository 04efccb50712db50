package com.caltania.winns.backup.save

/**
 * Outcome of binding a shortcut to a catalog entry: the bound option, or a user-facing reason.
 */
sealed interface OssSaveShortcutBindResult {
    data class Bound(val option: OssSaveShortcutBindingOption) : OssSaveShortcutBindResult

    data class Rejected(val reason: String) : OssSaveShortcutBindResult
}
