/*
 * Builds the game center's side navigation as a flat list of rows and maps between those rows,
 * selection keys and UI actions. Group rows carry an expanded flag, and their children, at depth
 * 1, follow them only when that group is the expanded one. The string keys tie everything
 * together: selectedNavigationKey must produce the same keys the rows use so the selected row can
 * be found by comparison. resolvedFocusKey and parentGroupKey help keep focus on a row that still
 * exists after groups open or close.
 */
package dev.obnofen.feature.gamecenter

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Case is ignored, so "top sellers" matches too; these three feeds already have their own
 * top-level rows and are filtered out of the category group.
 */
internal fun isDiscoveryFeedCategory(category: String): Boolean =
    category.equals("All", ignoreCase = true) ||
        category.equals("Top Sellers", ignoreCase = true) ||
        category.equals("Upcoming", ignoreCase = true)

@Composable
internal fun gameCenterNavigationItems(state: GameCenterUiState): List<StoreNavigationItem> = buildList {
    // When uploaded games are disabled, the My Games header and both its children are skipped and
    // the list starts with search.
    if (state.uploadedGamesEnabled) {
        val groupExpanded = state.expandedNavigationGroup == GameCenterNavigationGroup.MY_GAMES
        add(
            StoreNavigationItem(
                key = "group:my-games",
                label = stringResource(R.string.game_center_navigation_my_games),
                target = StoreNavigationTarget.Group(GameCenterNavigationGroup.MY_GAMES),
                depth = 0,
                expanded = groupExpanded,
            )
        )
        // Children are added right after their header, so a collapsed group shows only the header
        // row.
        if (groupExpanded) {
            add(
                StoreNavigationItem(
                    key = "destination:uploaded",
                    label = stringResource(R.string.game_center_cloud_title),
                    target = StoreNavigationTarget.UploadedGames,
                    depth = 1,
                )
            )
            add(
                StoreNavigationItem(
                    key = "destination:netdisk-self-stored",
                    label = stringResource(R.string.game_center_navigation_baidu_files),
                    target = StoreNavigationTarget.BaiduSelfStored,
                    depth = 1,
                )
            )
        }
    }

    add(
        StoreNavigationItem(
            key = "search",
            label = stringResource(R.string.game_center_search),
            target = StoreNavigationTarget.Search,
        )
    )
    add(
        StoreNavigationItem(
            key = "destination:catalog:all",
            label = stringResource(R.string.game_center_category_all),
            target = StoreNavigationTarget.Catalog("All"),
            depth = 0,
        )
    )
    add(
        StoreNavigationItem(
            key = "destination:catalog:top_sellers",
            label = stringResource(R.string.game_center_feed_top_sellers),
            target = StoreNavigationTarget.Catalog("Top Sellers"),
            depth = 0,
        )
    )
    add(
        StoreNavigationItem(
            key = "destination:catalog:upcoming",
            label = stringResource(R.string.game_center_feed_upcoming),
            target = StoreNavigationTarget.Catalog("Upcoming"),
            depth = 0,
        )
    )
    // expandedNavigationGroup holds one value, so at most one group is open: expanding categories
    // collapses My Games.
    val categoriesExpanded = state.expandedNavigationGroup == GameCenterNavigationGroup.CATEGORIES
    add(
        StoreNavigationItem(
            key = "group:categories",
            label = stringResource(R.string.game_center_navigation_categories),
            target = StoreNavigationTarget.Group(GameCenterNavigationGroup.CATEGORIES),
            depth = 0,
            expanded = categoriesExpanded,
        )
    )
    // Example: categories ["Action", "action", "Games", "Upcoming"] yield one row, "Action", since
    // distinctBy keeps the first spelling seen.
    if (categoriesExpanded) {
        // Discovery feeds and generic "Game" labels are left out; duplicates are dropped case-insensitively.
        state.categories
            .filterNot { category ->
                isDiscoveryFeedCategory(category) ||
                    category.equals("Game", ignoreCase = true) ||
                    category.equals("Games", ignoreCase = true)
            }
            .distinctBy { it.lowercase() }
            .forEach { category ->
                add(
                    StoreNavigationItem(
                        key = GameCenterNavigationKeys.catalog(category),
                        label = catalogNavigationLabel(category),
                        target = StoreNavigationTarget.Catalog(category),
                        depth = 1,
                    )
                )
            }
    }
}

/**
 * Branch order matters: active search wins over any destination, and anything else falls back to
 * the selected category's catalog key.
 */
internal fun GameCenterUiState.selectedNavigationKey(): String = when {
    isSearchActive -> "search"
    selectedDestination == GameCenterDestination.UPLOADED_GAMES -> "destination:uploaded"
    selectedDestination == GameCenterDestination.BAIDU_SELF_STORED -> "destination:netdisk-self-stored"
    else -> GameCenterNavigationKeys.catalog(selectedCategory)
}

internal fun StoreNavigationItem.selectionAction(): GameCenterUiAction = when (val destination = target) {
    StoreNavigationTarget.Search -> GameCenterUiAction.SearchRequested
    is StoreNavigationTarget.Group -> GameCenterUiAction.NavigationGroupToggled(destination.group)
    StoreNavigationTarget.UploadedGames -> GameCenterUiAction.UploadedGamesSelected
    StoreNavigationTarget.BaiduSelfStored -> GameCenterUiAction.BaiduSelfStoredSelected
    is StoreNavigationTarget.Catalog -> GameCenterUiAction.CategorySelected(destination.category)
}

/**
 * Feed rows are catalog targets at depth 0 and belong to no group, so only catalog rows deeper
 * than 0 map to the categories header.
 */
internal fun StoreNavigationItem.parentGroupKey(): String? = when {
    target == StoreNavigationTarget.UploadedGames ||
        target == StoreNavigationTarget.BaiduSelfStored -> "group:my-games"
    target is StoreNavigationTarget.Catalog && depth > 0 -> "group:categories"
    else -> null
}

/**
 * Falls back in order: the preferred key if a row still has it, then the selected key, then the
 * first row, and "search" when the list is empty. Example: collapsing categories removes a focused
 * category row, so focus moves to the selected key if that row is still shown.
 */
internal fun List<StoreNavigationItem>.resolvedFocusKey(
    preferred: String,
    selected: String,
): String = when {
    any { it.key == preferred } -> preferred
    any { it.key == selected } -> selected
    else -> firstOrNull()?.key ?: "search"
}
