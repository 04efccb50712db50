/*
 * Immutable row for one game that a shortcut can be bound to; selected marks the chosen row.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.domain.LibraryGameIdentity

data class OssSaveShortcutBindingOption(
    val canonicalGameId: String,
    val title: String,
    val publisher: String,
    val compatibilityGroup: String,
    val selected: Boolean,
    val catalogIdentity: LibraryGameIdentity,
)
