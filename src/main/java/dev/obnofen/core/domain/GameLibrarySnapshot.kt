/*
 * Models library load state: loading, ready with games and groups, or unavailable with a detail.
 */
package dev.obnofen.core.domain

sealed interface GameLibrarySnapshot {
    data object Loading : GameLibrarySnapshot
    data class Ready(
        val games: List<LibraryGame>,
        val groups: List<LibraryGameGroup>,
    ) : GameLibrarySnapshot
    data class Unavailable(val detail: String) : GameLibrarySnapshot
}
