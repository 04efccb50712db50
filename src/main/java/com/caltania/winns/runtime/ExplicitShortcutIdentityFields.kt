/*
 * Holds a shortcut's identity, where only the game id and compatibility group are required and the
 * other three fields default to empty strings.
 */
package com.caltania.winns.runtime

data class ExplicitShortcutIdentityFields(
    val canonicalGameId: String,
    val compatibilityGroup: String,
    val provider: String = "",
    val externalId: String = "",
    val runtimeGameId: String = "",
) {
    companion object {
        /**
         * These are sentinel records whose two ids begin with a NUL character, so the two
         * sentinels never equal each other.
         */
        val MISSING_SHORTCUT: ExplicitShortcutIdentityFields = ExplicitShortcutIdentityFields("\u0000missing", "\u0000missing")
        val AMBIGUOUS_SHORTCUT: ExplicitShortcutIdentityFields =
            ExplicitShortcutIdentityFields("\u0000ambiguous", "\u0000ambiguous")
    }
}
