/*
 * Lays out a controller-driven game catalog: a navigation rail on the left, a game grid on the
 * right and a page action bar below. One remembered focus target (a navigation key, the search
 * field or a game index) records where focus is. The rail and grid callbacks update it when focus
 * moves, and a preview key handler reads it to decide what each controller or keyboard key does.
 * Every focus change goes through the local requestFocus helper, which maps the target to a
 * coordinator id with focusId. Focus is requested on a later frame, after the grid has scrolled,
 * so the tile is laid out first.
 */
package dev.obnofen.feature.gamecenter

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.RequestInitialHandheldFocus
import dev.obnofen.core.designsystem.rememberHandheldFocusCoordinator
import dev.obnofen.input.controller.FocusDirection
import kotlinx.coroutines.launch

/**
 * Grid shape for one catalog page; the screen reports pageSize to the state holder as the number
 * of games it shows at once.
 */
internal data class CatalogLayoutSpec(
    val columns: Int,
    val rows: Int,
) {
    /**
     * Computed once at construction, e.g. 4 columns by 3 rows gives 12 and 4 by 2 gives 8.
     */
    val pageSize: Int = columns * rows
}

/**
 * Picks the grid shape from the current screen configuration: always 4 columns, and 3 rows when
 * the screen is at least 500dp tall or its smallest width is at least 600dp, otherwise 2. For
 * example, 480dp tall with smallest width 400dp gives 4 by 2.
 */
@Composable
internal fun rememberCatalogLayoutSpec(): CatalogLayoutSpec {
    val configuration = LocalConfiguration.current
    val useComfortableTabletLayout = configuration.screenHeightDp >= 500 ||
        configuration.smallestScreenWidthDp >= 600
    val columns = 4
    val rows = if (useComfortableTabletLayout) 3 else 2
    // Keyed on the flag alone because columns and rows depend only on it, so the spec and its
    // pageSize change only when the layout class flips.
    return remember(useComfortableTabletLayout) {
        CatalogLayoutSpec(columns = columns, rows = rows)
    }
}

/**
 * Builds the catalog screen and keeps the focused target consistent with the game list, the page
 * and the search mode. The key handler and the focus callbacks are attached only while enabled is
 * true.
 */
@Composable
fun SwitchCatalogLayout(
    state: GameCenterUiState,
    onAction: (GameCenterUiAction) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val focusCoordinator = rememberHandheldFocusCoordinator()
    val navigation = gameCenterNavigationItems(state)
    val selectedNavigationKey = state.selectedNavigationKey()
    val initialNavigationKey = navigation.resolvedFocusKey(
        preferred = state.lastFocusedNavigationKey,
        selected = selectedNavigationKey,
    )
    // Position of the last focused game on the current page; null when no id is stored or that id
    // is not among the current items (indexOfFirst gives -1, which takeIf drops).
    val retainedGameIndex = state.lastFocusedGameId?.let { id ->
        state.items.indexOfFirst { it.id == id }.takeIf { it >= 0 }
    }
    // Priority order: a retained game first, then the search field while searching, otherwise the
    // resolved navigation key.
    val initialFocus = when {
        retainedGameIndex != null -> CatalogFocusTarget.Game(retainedGameIndex)
        state.isSearchActive -> CatalogFocusTarget.SearchField
        else -> CatalogFocusTarget.Navigation(initialNavigationKey)
    }
    // Keyed on these three inputs, so a change to any of them resets the tracked target to
    // initialFocus. Between those changes, only the callbacks and requestFocus below update it.
    val focusedTarget = remember(state.isSearchActive, state.lastFocusedGameId, initialNavigationKey) {
        mutableStateOf<CatalogFocusTarget>(initialFocus)
    }
    val layoutSpec = rememberCatalogLayoutSpec()
    // Runs on first composition and again whenever the page size changes, such as when the row
    // count switches between 2 and 3.
    LaunchedEffect(layoutSpec.pageSize) {
        onAction(GameCenterUiAction.ConfigurePageSize(layoutSpec.pageSize))
    }
    // Starts the grid at the retained game so its tile is already composed; with no retained game
    // it starts at the top.
    val gridState = rememberLazyGridState(initialFirstVisibleItemIndex = (retainedGameIndex ?: 0).coerceAtLeast(0))
    val coroutineScope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    // A game target whose id is not retained is a page turned under a focused game (or a focused
    // game gone from the page): it stays the initial target, so focus lands on the new tile once.
    val initialFocusTargetId = focusId(
        target = focusedTarget.value.takeIf { it is CatalogFocusTarget.Game && retainedGameIndex == null } ?: initialFocus,
        navigation = navigation,
        items = state.items,
    )

    RequestInitialHandheldFocus(
        focusId = initialFocusTargetId,
        coordinator = focusCoordinator,
    )

    // Restores focus to the retained game when it, the item list or enabled changes, but only
    // while enabled and while the tracked target is a game.
    LaunchedEffect(retainedGameIndex, state.items, enabled) {
        if (!enabled || focusedTarget.value !is CatalogFocusTarget.Game || retainedGameIndex == null) return@LaunchedEffect
        if (retainedGameIndex !in state.items.indices) return@LaunchedEffect

        // Scrolls first because a lazy grid composes only visible items, so an off-screen tile
        // would have nothing to receive focus.
        gridState.scrollToItem(retainedGameIndex)
        val gameFocusId = focusId(
            target = CatalogFocusTarget.Game(retainedGameIndex),
            navigation = navigation,
            items = state.items,
        )
        // Retry for a limited number of frames until the restored game holds focus.
        repeat(20) {
            // Waits one frame before each check. The loop therefore requests focus at most 20
            // times and stops as soon as the coordinator reports the game as focused.
            withFrameNanos {}
            if (!focusCoordinator.isFocused(gameFocusId)) {
                focusCoordinator.requestFocus(gameFocusId)
            } else {
                return@LaunchedEffect
            }
        }
    }

    // Records the target immediately, so the next key event already sees the move, then scrolls to
    // a game target, waits a frame and asks the coordinator to focus the mapped id.
    fun requestFocus(target: CatalogFocusTarget) {
        focusedTarget.value = target
        coroutineScope.launch {
            if (target is CatalogFocusTarget.Game) {
                gridState.scrollToItem(target.index)
            }
            withFrameNanos {}
            focusCoordinator.requestFocus(focusId(target, navigation, state.items))
        }
    }

    // Keyed on the ids only, so this reruns when the page's set or order of games changes, not
    // when other item fields change. It acts only while a game is focused: an empty page sends
    // focus to navigation, and an index past the end clamps to the last game (index 9 on a 5-item
    // page becomes 4). Otherwise it focuses the same index again.
    LaunchedEffect(state.items.map { it.id }) {
        val currentTarget = focusedTarget.value
        if (currentTarget !is CatalogFocusTarget.Game) return@LaunchedEffect

        if (state.items.isEmpty()) {
            requestFocus(CatalogFocusTarget.Navigation(initialNavigationKey))
        } else if (currentTarget.index !in state.items.indices) {
            requestFocus(CatalogFocusTarget.Game(state.items.lastIndex))
        } else {
            // Re-issue focus for the current game after the item list changes.
            requestFocus(currentTarget)
        }
    }

    // The column itself becomes focusable and handles keys only while enabled.
    Column(
        modifier = modifier
            .fillMaxSize()
            .then(if (enabled) Modifier.focusRequester(focusRequester).focusable() else Modifier)
            .background(SwitchStoreColors.contentBackground)
            .then(
                if (!enabled) {
                    Modifier
                } else {
                    // Preview handling sees keys before the rail and grid do. The handler reads
                    // focusedTarget.value when each event arrives, not when the lambda was built,
                    // and returning true stops the event from reaching children.
                    Modifier.onPreviewKeyEvent(
                    remember(
                        state,
                        focusedTarget,
                        navigation,
                        selectedNavigationKey,
                        layoutSpec,
                        coroutineScope,
                        gridState,
                        focusCoordinator,
                        onAction,
                    ) {
                        { keyEvent ->
                            handleCatalogKeyEvent(
                                event = keyEvent,
                                state = state,
                                focusedTarget = focusedTarget.value,
                                navigation = navigation,
                                selectedNavigationKey = selectedNavigationKey,
                                columns = layoutSpec.columns,
                                requestFocus = ::requestFocus,
                                onAction = onAction,
                            )
                        }
                    },
                    )
                },
            ),
    ) {
        // The rail is fixed at 160dp wide and the content pane takes the remaining width.
        Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Both callbacks record the navigation key as the focused target, so later key
            // handling starts from the item focused by touch or by the rail itself.
            SwitchStoreNavigationRail(
                items = navigation,
                selectedKey = selectedNavigationKey,
                focusCoordinator = focusCoordinator,
                focusedKey = (focusedTarget.value as? CatalogFocusTarget.Navigation)?.key,
                onFocused = { key ->
                    focusedTarget.value = CatalogFocusTarget.Navigation(key)
                    onAction(GameCenterUiAction.NavigationFocused(key))
                },
                onItemSelected = { item ->
                    focusedTarget.value = CatalogFocusTarget.Navigation(item.key)
                    onAction(item.selectionAction())
                },
                modifier = Modifier.width(160.dp).fillMaxHeight(),
            )
            // A focused index with no item behind it still becomes the target, but no GameFocused
            // action is sent.
            SwitchStoreContentPane(
                state = state,
                focusCoordinator = focusCoordinator,
                gridState = gridState,
                columns = layoutSpec.columns,
                focusedGameIndex = (focusedTarget.value as? CatalogFocusTarget.Game)?.index,
                onGameFocused = { index ->
                    focusedTarget.value = CatalogFocusTarget.Game(index)
                    state.items.getOrNull(index)?.let { onAction(GameCenterUiAction.GameFocused(it.id)) }
                },
                onSearchFocused = {
                    focusedTarget.value = CatalogFocusTarget.SearchField
                },
                onAction = onAction,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }
        // The action bar's page buttons stop at the first and last page, unlike the shoulder keys
        // in the key handler, which wrap to another channel.
        SwitchStoreActionBar(
            currentPage = state.currentPage,
            totalPages = state.totalPages,
            totalItems = state.totalItems,
            searchActive = state.isSearchActive,
            onPreviousPage = {
                if (state.currentPage > 1) {
                    onAction(GameCenterUiAction.PageRequested(state.currentPage - 1))
                }
            },
            onNextPage = {
                if (state.currentPage < state.totalPages) {
                    onAction(GameCenterUiAction.PageRequested(state.currentPage + 1))
                }
            },
            onBack = {
                onAction(GameCenterUiAction.BackClicked)
            },
        )
    }
}

/**
 * Checks key groups in a fixed order: back, primary, direction, previous page, next page. Back,
 * primary and page keys act on key-up; directions act on each key-down, so auto-repeat keeps
 * moving focus. Every recognised key returns true on both down and up, so the other half of the
 * press is consumed too.
 */
private fun handleCatalogKeyEvent(
    event: KeyEvent,
    state: GameCenterUiState,
    focusedTarget: CatalogFocusTarget,
    navigation: List<StoreNavigationItem>,
    selectedNavigationKey: String,
    columns: Int,
    requestFocus: (CatalogFocusTarget) -> Unit,
    onAction: (GameCenterUiAction) -> Unit,
): Boolean {
    // Each key is matched both by its Compose Key and by its raw Android key code.
    val native = event.nativeKeyEvent
    val keyCode = native.keyCode
    val isRelease = event.type == KeyEventType.KeyUp

    if (
        event.key == Key.ButtonB ||
        event.key == Key.Back ||
        event.key == Key.Escape ||
        keyCode == android.view.KeyEvent.KEYCODE_BUTTON_B ||
        keyCode == android.view.KeyEvent.KEYCODE_BACK
    ) {
        if (isRelease) {
            // While searching, back leaves search by selecting the "All" category and focusing its
            // rail entry instead of leaving the screen.
            if (state.isSearchActive) {
                onAction(GameCenterUiAction.CategorySelected("All"))
                requestFocus(CatalogFocusTarget.Navigation("destination:catalog:all"))
            } else {
                onAction(GameCenterUiAction.BackClicked)
            }
        }
        return true
    }

    val isPrimary = event.key == Key.ButtonA ||
        event.key == Key.DirectionCenter ||
        event.key == Key.Enter ||
        keyCode == android.view.KeyEvent.KEYCODE_BUTTON_A ||
        keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
        keyCode == android.view.KeyEvent.KEYCODE_ENTER
    // The search field has no primary action here, but the key is still consumed. A game index
    // outside the current items sends nothing.
    if (isPrimary) {
        if (isRelease) {
            when (focusedTarget) {
                is CatalogFocusTarget.Game -> {
                    if (focusedTarget.index in state.items.indices) {
                        onAction(GameCenterUiAction.ItemClicked(state.items[focusedTarget.index].id))
                    }
                }

                is CatalogFocusTarget.Navigation -> {
                    navigation.firstOrNull { it.key == focusedTarget.key }?.let { item ->
                        onAction(item.selectionAction())
                    }
                }

                CatalogFocusTarget.SearchField -> Unit
            }
        }
        return true
    }

    val direction = toFocusDirection(event)
    if (direction != null) {
        if (event.type == KeyEventType.KeyDown) {
            val focusedNavigation = (focusedTarget as? CatalogFocusTarget.Navigation)?.key?.let { key ->
                navigation.firstOrNull { it.key == key }
            }
            // Right on a group expands it when collapsed, then stops, so focus stays on the rail
            // and does not jump into the grid.
            if (direction == FocusDirection.RIGHT &&
                focusedNavigation?.target is StoreNavigationTarget.Group
            ) {
                if (!focusedNavigation.expanded) {
                    onAction(focusedNavigation.selectionAction())
                }
                return true
            }
            // Left on a child rail item moves to its parent group, and Left on an expanded group
            // collapses it. Any other Left falls through to the general focus move below.
            if (direction == FocusDirection.LEFT && focusedNavigation != null) {
                val parentKey = focusedNavigation.parentGroupKey()
                if (parentKey != null) {
                    requestFocus(CatalogFocusTarget.Navigation(parentKey))
                    return true
                }
                if (focusedNavigation.target is StoreNavigationTarget.Group && focusedNavigation.expanded) {
                    onAction(focusedNavigation.selectionAction())
                    return true
                }
            }

            // Every direction not handled above is resolved from the current target, the rail
            // keys, the grid shape and the search mode.
            val nextTarget = moveCatalogFocus(
                current = focusedTarget,
                direction = direction,
                navigationKeys = navigation.map { it.key },
                selectedNavigationKey = selectedNavigationKey,
                gameCount = state.items.size,
                columns = columns,
                searchActive = state.isSearchActive,
            )
            requestFocus(nextTarget)
        }
        return true
    }

    val isPrev = event.key == Key.ButtonL1 ||
        event.key == Key.ButtonL2 ||
        event.key == Key.PageUp ||
        keyCode == android.view.KeyEvent.KEYCODE_BUTTON_L1 ||
        keyCode == android.view.KeyEvent.KEYCODE_BUTTON_L2 ||
        keyCode == android.view.KeyEvent.KEYCODE_PAGE_UP

    val isNext = event.key == Key.ButtonR1 ||
        event.key == Key.ButtonR2 ||
        event.key == Key.PageDown ||
        keyCode == android.view.KeyEvent.KEYCODE_BUTTON_R1 ||
        keyCode == android.view.KeyEvent.KEYCODE_BUTTON_R2 ||
        keyCode == android.view.KeyEvent.KEYCODE_PAGE_DOWN

    if (isPrev) {
        if (isRelease) {
            // Channel wrap, for example with channels [a, b, c] and a selected: (0 - 1 + 3) mod 3
            // = 2, giving c. An unknown selected key counts as index 0. With no channels the
            // divisor is raised to 1 and getOrNull returns null, so nothing happens.
            if (state.currentPage <= 1) {
                // On the first page, wrap to the previous catalog channel instead.
                val channelItems = navigation.filter { it.target is StoreNavigationTarget.Catalog }
                val currentIndex = channelItems.indexOfFirst { it.key == selectedNavigationKey }.coerceAtLeast(0)
                val prevItem = channelItems.getOrNull((currentIndex - 1 + channelItems.size).mod(channelItems.size.coerceAtLeast(1)))
                prevItem?.let {
                    onAction(it.selectionAction())
                    requestFocus(CatalogFocusTarget.Navigation(it.key))
                }
            } else {
                onAction(GameCenterUiAction.PageRequested(state.currentPage - 1))
                // Resets game focus to the first tile. The item-list effect above then requests
                // that index again once the new page's ids arrive.
                if (focusedTarget is CatalogFocusTarget.Game && state.items.isNotEmpty()) {
                    requestFocus(CatalogFocusTarget.Game(0))
                }
            }
        }
        return true
    }

    if (isNext) {
        if (isRelease) {
            if (state.currentPage >= state.totalPages) {
                // On the last page, wrap to the next catalog channel instead.
                val channelItems = navigation.filter { it.target is StoreNavigationTarget.Catalog }
                val currentIndex = channelItems.indexOfFirst { it.key == selectedNavigationKey }.coerceAtLeast(0)
                // For example, with c selected among [a, b, c]: (2 + 1) % 3 = 0, giving a. An
                // empty channel list again yields null.
                val nextItem = channelItems.getOrNull((currentIndex + 1) % channelItems.size.coerceAtLeast(1))
                nextItem?.let {
                    onAction(it.selectionAction())
                    requestFocus(CatalogFocusTarget.Navigation(it.key))
                }
            } else {
                onAction(GameCenterUiAction.PageRequested(state.currentPage + 1))
                if (focusedTarget is CatalogFocusTarget.Game && state.items.isNotEmpty()) {
                    requestFocus(CatalogFocusTarget.Game(0))
                }
            }
        }
        return true
    }

    // Unrecognised keys return false so children and later handlers still receive them.
    return false
}

/**
 * Maps a target to the coordinator's focus id. A navigation key not in the rail, or a game index
 * outside the items, falls back to the search field id, so a request is always made for some id.
 */
private fun focusId(
    target: CatalogFocusTarget,
    navigation: List<StoreNavigationItem>,
    items: List<GameCenterItemUi>,
) =
    when (target) {
        is CatalogFocusTarget.Navigation -> navigation.firstOrNull { it.key == target.key }?.let { item ->
            GameCenterFocusIds.navigation(item.key)
        } ?: GameCenterFocusIds.searchField

        CatalogFocusTarget.SearchField -> GameCenterFocusIds.searchField
        is CatalogFocusTarget.Game -> items.getOrNull(target.index)?.let { item ->
            GameCenterFocusIds.item(item.id)
        } ?: GameCenterFocusIds.searchField
    }

/**
 * Only D-pad directions map to a FocusDirection. Null tells the key handler to try the page keys
 * next.
 */
private fun toFocusDirection(event: KeyEvent): FocusDirection? {
    val keyCode = event.nativeKeyEvent.keyCode
    return when {
        event.key == Key.DirectionUp || keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP -> FocusDirection.UP
        event.key == Key.DirectionDown || keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN -> FocusDirection.DOWN
        event.key == Key.DirectionLeft || keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT -> FocusDirection.LEFT
        event.key == Key.DirectionRight || keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> FocusDirection.RIGHT
        else -> null
    }
}
