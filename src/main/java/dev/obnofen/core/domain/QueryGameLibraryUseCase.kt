/*
 * Filters a ready library snapshot by section, case-insensitive title search and the query filter,
 * then sorts the matches with the query's comparator. It returns them with the groups ordered by
 * sort order, then by lowercased name. The three filters run lazily on a sequence, so each game
 * passes them in turn before the sort.
 */
package dev.obnofen.core.domain

import java.util.Locale

class QueryGameLibraryUseCase {
    operator fun invoke(
        snapshot: GameLibrarySnapshot.Ready,
        query: GameLibraryQuery,
    ): GameLibraryResult {
        val normalizedSearch = query.search.trim().lowercase(Locale.ROOT)
        // This is null unless the section is a group. An unknown group id yields no ids, so that
        // section then matches no game.
        val selectedGroupIds =
            (query.section as? LibrarySection.Group)?.let { section ->
                snapshot.groups.firstOrNull { it.id == section.id }?.gameIds.orEmpty()
            }
        val entries =
            snapshot.games
                .asSequence()
                .filter { game ->
                    when (val section = query.section) {
                        LibrarySection.All -> true
                        LibrarySection.Recent -> game.lastPlayedAtEpochMillis != null
                        LibrarySection.Favorites -> game.favorite
                        is LibrarySection.Group -> selectedGroupIds.orEmpty().contains(game.id)
                    }
                }.filter { game ->
                    normalizedSearch.isEmpty() ||
                        game.title.lowercase(Locale.ROOT).contains(normalizedSearch)
                }.filter { game ->
                    when (query.filter) {
                        GameFilter.ALL -> true
                        GameFilter.FAVORITES -> game.favorite
                        GameFilter.NEEDS_CONFIGURATION -> game.kind == LibraryGameKind.CONTAINER_DESKTOP
                        // These four filters exclude every game, so the result is empty for them.
                        GameFilter.VERIFIED,
                        GameFilter.EXPERIMENTAL,
                        GameFilter.LAST_FAILED,
                        GameFilter.REMOVED_COPY,
                        -> false
                    }
                }.sortedWith(query.comparator())
                .toList()
        // totalCount counts every snapshot game, while matchingCount counts only the games left
        // after all filters.
        return GameLibraryResult(
            games = entries,
            groups =
                snapshot.groups.sortedWith(
                    compareBy<LibraryGameGroup> { it.sortOrder }.thenBy { it.name.lowercase(Locale.ROOT) },
                ),
            totalCount = snapshot.games.size,
            matchingCount = entries.size,
        )
    }
}
