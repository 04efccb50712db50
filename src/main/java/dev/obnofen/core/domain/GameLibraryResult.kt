/*
 * Holds the ordered games and groups a library query produced, with counts.
 */
package dev.obnofen.core.domain

data class GameLibraryResult(
    val games: List<LibraryGame>,
    val groups: List<LibraryGameGroup>,
    val totalCount: Int,
    private val matchingCount: Int,
)
