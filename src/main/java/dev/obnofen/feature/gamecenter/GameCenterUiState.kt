/*
 * Holds one immutable snapshot of the game center screen: navigation and focus, uploaded-game
 * discovery, category and search filters, paging, loaded items, loading, offline and error flags,
 * and the open detail; every property is a val, so a change means a new instance, such as one from
 * copy.
 */
package dev.obnofen.feature.gamecenter

import dev.obnofen.core.domain.UploadedGameDiscovery
import dev.obnofen.core.model.GameId

/**
 * Defaults describe a fresh screen: catalog destination, category "All", page 1 of 8 items, and
 * nothing loaded yet.
 */
data class GameCenterUiState(
    val uploadedGamesEnabled: Boolean = false,
    val selectedDestination: GameCenterDestination = GameCenterDestination.CATALOG,
    val expandedNavigationGroup: GameCenterNavigationGroup? = null,
    val lastFocusedNavigationKey: String = "destination:catalog:all",
    val uploadedGamesLoading: Boolean = false,
    val uploadedGames: UploadedGameDiscovery? = null,
    val lastFocusedUploadedGameId: GameId? = null,
    val categories: List<String> = listOf("All"),
    val selectedCategory: String = "All",
    val searchQuery: String = "",
    val isSearchActive: Boolean = false,
    val currentPage: Int = 1,
    val pageSize: Int = 8,
    val totalItems: Int = 0,
    val items: List<GameCenterItemUi> = emptyList(),
    val isLoading: Boolean = false,
    val isOffline: Boolean = false,
    val error: String? = null,
    val selectedDetail: GameCenterDetailUi? = null,
    val lastFocusedGameId: String? = null,
) {
    // Rounds up so a partially filled last page still counts as a page.
    val totalPages: Int
        get() {
            // With 17 items and a page size of 8, (17 + 7) / 8 gives 3 pages; with 0 items, 7 / 8
            // gives 0 pages.
            return ((totalItems + pageSize - 1) / pageSize.coerceAtLeast(1))
        }
}
