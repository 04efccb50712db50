/*
 * Runs QueryGameLibraryUseCase against one fixed Ready snapshot of three games and two groups,
 * sending every query through the titles helper. Each test changes one GameLibraryQuery field
 * (section, search, filter or sort) and compares the order of titles that comes back. The last
 * test checks the result's total count and group order instead.
 */
package dev.obnofen.core.domain

import dev.obnofen.core.model.GameGroupId
import dev.obnofen.core.model.GameId
import org.junit.Assert.assertEquals
import org.junit.Test

class QueryGameLibraryUseCaseTest {
    private val query = QueryGameLibraryUseCase()

    /**
     * The id gets the "winns.game.local." prefix, so it must meet GameId's lowercase rules.
     * Omitted fields default to never played, not favorite, size zero and SHORTCUT.
     */
    private fun game(
        id: String,
        title: String,
        lastPlayed: Long? = null,
        favorite: Boolean = false,
        size: Long = 0,
        kind: LibraryGameKind = LibraryGameKind.SHORTCUT,
    ) = LibraryGame(
        id = GameId("winns.game.local.$id"),
        title = title,
        entryPoint = "C:\\$id.exe",
        architecture = "x86_64",
        profileLabel = "default",
        sizeBytes = size,
        lastPlayedAtEpochMillis = lastPlayed,
        favorite = favorite,
        kind = kind,
    )

    /**
     * alpha is the only favorite and was played most recently, gamma was played earlier, and beta
     * was never played. By size the order is beta (30), gamma (20), alpha (10).
     */
    private val alpha = game("alpha", "Alpha Quest", lastPlayed = 300, favorite = true, size = 10)
    /**
     * beta is the only CONTAINER_DESKTOP game and the only match for NEEDS_CONFIGURATION below.
     * Its lowercase title sorting between "Alpha" and "Gamma" shows that title order ignores case.
     */
    private val beta = game("beta", "beta Racer", size = 30, kind = LibraryGameKind.CONTAINER_DESKTOP)
    private val gamma = game("gamma", "Gamma Quest", lastPlayed = 100, size = 20)
    /**
     * sortOrder puts arcade (0) ahead of RPG (1), although the snapshot lists rpgs first.
     */
    private val rpgs = LibraryGameGroup(GameGroupId("rpg"), "RPG", setOf(alpha.id, gamma.id), sortOrder = 1)
    private val arcade = LibraryGameGroup(GameGroupId("arcade"), "arcade", setOf(beta.id), sortOrder = 0)
    /**
     * The games are listed out of title order, so every expected ordering shows the use case
     * sorting them.
     */
    private val snapshot = GameLibrarySnapshot.Ready(listOf(gamma, beta, alpha), listOf(rpgs, arcade))

    /**
     * The defaults are all games, no search, no filter and title ascending. Only titles are
     * returned, in result order.
     */
    private fun titles(
        section: LibrarySection = LibrarySection.All,
        search: String = "",
        filter: GameFilter = GameFilter.ALL,
        sort: GameSort = GameSort.TITLE,
        descending: Boolean = false,
    ) = query(snapshot, GameLibraryQuery(search, section, filter, sort, descending)).games.map { it.title }

    @Test
    fun sectionsKeepOnlyTheirGames() {
        assertEquals(listOf("Alpha Quest", "beta Racer", "Gamma Quest"), titles())
        // Recent keeps only games that have a last-played time, so beta drops out.
        assertEquals(listOf("Alpha Quest", "Gamma Quest"), titles(section = LibrarySection.Recent))
        assertEquals(listOf("Alpha Quest"), titles(section = LibrarySection.Favorites))
        assertEquals(listOf("Alpha Quest", "Gamma Quest"), titles(section = LibrarySection.Group(rpgs.id)))
        // A group that no longer exists matches nothing.
        assertEquals(emptyList<String>(), titles(section = LibrarySection.Group(GameGroupId("gone"))))
    }

    @Test
    fun searchIsTrimmedAndIgnoresCase() {
        assertEquals(listOf("Alpha Quest", "Gamma Quest"), titles(search = "  QUEST "))
        assertEquals(listOf("Alpha Quest", "beta Racer", "Gamma Quest"), titles(search = "   "))
    }

    @Test
    fun filtersWithoutDataMatchNothing() {
        // None of the fixtures sets anything that VERIFIED accepts, so that result below is empty.
        assertEquals(listOf("Alpha Quest"), titles(filter = GameFilter.FAVORITES))
        assertEquals(listOf("beta Racer"), titles(filter = GameFilter.NEEDS_CONFIGURATION))
        assertEquals(emptyList<String>(), titles(filter = GameFilter.VERIFIED))
    }

    @Test
    fun sortReversesOnlyThePrimaryKey() {
        // Sizes 30, 20 and 10 give beta, gamma, alpha when descending.
        assertEquals(listOf("beta Racer", "Gamma Quest", "Alpha Quest"), titles(sort = GameSort.SIZE, descending = true))
        // Never-played games count as the oldest, so they come last when descending.
        assertEquals(
            listOf("Alpha Quest", "Gamma Quest", "beta Racer"),
            titles(sort = GameSort.RECENTLY_PLAYED, descending = true),
        )
        // Equal primary keys fall back to the title in ascending order, even when descending.
        assertEquals(
            listOf("Alpha Quest", "beta Racer", "Gamma Quest"),
            titles(sort = GameSort.TOTAL_PLAY_TIME, descending = true),
        )
    }

    @Test
    fun resultCountsAllGamesAndOrdersGroups() {
        val result = query(snapshot, GameLibraryQuery("alpha", LibrarySection.All, GameFilter.ALL, GameSort.TITLE, false))

        // totalCount is the size of the whole snapshot (3), not the one game left after searching
        // "alpha".
        assertEquals(3, result.totalCount)
        assertEquals(1, result.games.size)
        assertEquals(listOf("arcade", "RPG"), result.groups.map { it.name })
    }
}
