/*
 * Bundles the library screen's search, section, filter and sort settings, and turns the sort
 * settings into a comparator for ordering games.
 */
package dev.obnofen.core.domain

data class GameLibraryQuery(
    val search: String,
    val section: LibrarySection,
    val filter: GameFilter,
    val sort: GameSort,
    val descending: Boolean,
)

internal fun GameLibraryQuery.comparator(): Comparator<LibraryGame> {
    val primaryComparator = when (sort) {
        // Never-played games map to Long.MIN_VALUE, so they come first ascending and last
        // descending; title, then id, break ties, and these stay ascending even when descending is
        // set.
        GameSort.RECENTLY_PLAYED -> compareBy<LibraryGame> { it.lastPlayedAtEpochMillis ?: Long.MIN_VALUE }
        GameSort.TITLE -> compareBy<LibraryGame, String>(String.CASE_INSENSITIVE_ORDER) { it.title }
        GameSort.IMPORTED_DATE -> compareBy<LibraryGame> { it.updatedAtEpochMillis }
        GameSort.SIZE -> compareBy<LibraryGame> { it.sizeBytes }
        GameSort.TOTAL_PLAY_TIME -> compareBy<LibraryGame> { it.totalPlayTimeMillis }
    }.let { comparator -> if (descending) comparator.reversed() else comparator }
    val titleComparator = compareBy<LibraryGame, String>(String.CASE_INSENSITIVE_ORDER) { it.title }
    return primaryComparator
        .thenComparator { first, second -> titleComparator.compare(first, second) }
        .thenComparator { first, second -> compareValues(first.id.value, second.id.value) }
}
