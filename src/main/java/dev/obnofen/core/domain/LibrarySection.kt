/*
 * Selects a library view: all games, favorites, recent ones, or one group by id.
 */
package dev.obnofen.core.domain

import dev.obnofen.core.model.GameGroupId

sealed interface LibrarySection {
    data object All : LibrarySection
    data object Favorites : LibrarySection
    data object Recent : LibrarySection
    data class Group(val id: GameGroupId) : LibrarySection
}
