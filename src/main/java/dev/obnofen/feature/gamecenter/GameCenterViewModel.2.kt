package dev.obnofen.feature.gamecenter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.domain.MembershipState
import dev.obnofen.core.domain.UploadedGameDiscovery
import dev.obnofen.core.domain.UploadedGameDiscoveryPort
import dev.obnofen.core.domain.UploadedGameDiscoveryStatus
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.catalog.GetCatalogCategoriesUseCase
import dev.obnofen.core.domain.catalog.GetCatalogGameDetailUseCase
import dev.obnofen.core.domain.catalog.GetCatalogPageUseCase
import dev.obnofen.core.domain.catalog.GetRunProfilesUseCase
import dev.obnofen.core.domain.catalog.ObserveCatalogEntriesUseCase
import dev.obnofen.core.domain.catalog.RefreshCatalogUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameCenterViewModel(
    private val observeCatalogEntries: ObserveCatalogEntriesUseCase,
    private val refreshCatalog: RefreshCatalogUseCase,
    private val gameLibrary: GameLibraryPort,
    private val getCatalogPage: GetCatalogPageUseCase?,
    private val getGameDetail: GetCatalogGameDetailUseCase?,
    private val getCatalogCategories: GetCatalogCategoriesUseCase?,
    private val getRunProfiles: GetRunProfilesUseCase?,
    private val uploadedGames: UploadedGameDiscoveryPort?,
) : ViewModel() {
    private val mutableState = MutableStateFlow(
        GameCenterUiState(
            isCloudBenefitsEnabled = uploadedGames != null,
            categories = builtinGameCenterCategories,
            isLoading = true,
        ),
    )
    val state: StateFlow<GameCenterUiState> = mutableState.asStateFlow()

    /**
     * With BUFFERED capacity, effects wait while no collector is active. receiveAsFlow hands each
     * effect to exactly one collector.
     */
    private val effectChannel = Channel<GameCenterUiEffect>(Channel.BUFFERED)
    val effects: Flow<GameCenterUiEffect> = effectChannel.receiveAsFlow()

    private var pageLoadJob: Job? = null
    private var uploadedGamesJob: Job? = null
    private var uploadedGamesScope: String? = null
    private var uploadedGamesSequence: Long = 0
    private var pendingBaiduSelfStoredOpen = false
    private var currentDetailEntry: CatalogGameEntry? = null
    private var catalogEntries: List<CatalogGameEntry> = emptyList()
    private var currentPageEntries: List<CatalogGameEntry> = emptyList()
    private var localGames: List<Any> = emptyList()

    init {
        // 观察本地缓存
        viewModelScope.launch {
            observeCatalogEntries().collect { entries ->
                catalogEntries = entries
                // In the legacy path every cache emission re-renders page 1, so an update resets
                // paging.
                if (getCatalogPage == null) {
                    // Legacy path: 全量 entries 用于即时渲染
                    refreshPageLegacy(1)
                }
            }
        }
        viewModelScope.launch {
            gameLibrary.observeLibrary().collect { games ->
                localGames = games
                // Item UI is derived from the local library, so library changes re-render the
                // legacy page too.
                if (getCatalogPage == null) refreshPageLegacy(1)
            }
        }
        // 远端拉取 Backend categories
        if (getCatalogCategories != null) {
            viewModelScope.launch {
                runCatching {
                    val fetched = getCatalogCategories()
                    if (fetched.isNotEmpty()) {
                        val merged = builtinGameCenterCategories.toMutableList()
                        fetched.forEach { remote ->
                            val title = normalizeCatalogCategory(remote)
                            // Remote categories are appended after the built-in ones in fetched
                            // order. Blank titles, "All", "Game", "Games" and case-insensitive
                            // duplicates are skipped. An empty fetch, or any failure caught by
                            // runCatching, keeps the built-in list.
                            if (title.isNotBlank() &&
                                !title.equals("All", ignoreCase = true) &&
                                !title.equals("Game", ignoreCase = true) &&
                                !title.equals("Games", ignoreCase = true) &&
                                merged.none { it.equals(title, ignoreCase = true) }
                            ) {
                                merged.add(title)
                            }
                        }
                        mutableState.update { it.copy(categories = merged) }
                    }
                }
            }
        }
        // The paged path loads page 1 directly. The legacy path only triggers a remote refresh and
        // renders through the cache observer above.
        if (getCatalogPage != null) {
            refreshPage(1)
        } else {
            // 触发远端刷新（旧路径）
            viewModelScope.launch {
                refreshCatalog().onSuccess {
                    mutableState.update { current ->
                        current.copy(hasCloudError = false, cloudError = null)
                    }
                }.onFailure { error ->
                    mutableState.update { current ->
                        current.copy(
                            hasCloudError = true,
                            cloudError = error.message?.takeIf(String::isNotBlank),
                        )
                    }
                }
            }
        }
    }

    fun onAction(action: GameCenterUiAction) {
        when (action) {
            GameCenterUiAction.UploadedGamesSelected -> {
                // Clears any pending self-stored open, so a discovery result that arrives later
                // does not open it from this destination.
                pendingBaiduSelfStoredOpen = false
                mutableState.update {
                    it.copy(
                        selectedDestination = GameCenterDestination.UPLOADED_GAMES,
                        expandedNavigationGroup = GameCenterNavigationGroup.MY_GAMES,
                        focusedNavigationKey = "destination:uploaded",
                        isSearchActive = false,
                        selectedDetail = null,
                    )
                }
                refreshUploadedGames()
            }
            GameCenterUiAction.BaiduSelfStoredSelected -> {
                mutableState.update {
                    it.copy(
                        selectedDestination = GameCenterDestination.BAIDU_SELF_STORED,
                        expandedNavigationGroup = GameCenterNavigationGroup.MY_GAMES,
                        focusedNavigationKey = "destination:netdisk-self-stored",
                        isSearchActive = false,
                        selectedDetail = null,
                    )
                }
                // Set after the destination update so the pending open can see BAIDU_SELF_STORED.
                // It fires once discovery reports an active membership. A signed-out refresh
                // clears it again.
                pendingBaiduSelfStoredOpen = true
                refreshUploadedGames()
            }
            is GameCenterUiAction.NavigationGroupToggled -> {
                mutableState.update {
                    it.copy(
                        expandedNavigationGroup = if (it.expandedNavigationGroup == action.group) {
                            null
                        } else {
                            action.group
                        },
                        focusedNavigationKey = GameCenterNavigationKeys.group(action.group),
                    )
                }
            }
            is GameCenterUiAction.NavigationFocused -> {
                mutableState.update {
                    it.copy(
                        focusedNavigationKey = action.key,
                        lastFocusedUploadedGameId = null,
                        lastFocusedGameId = null,
                    )
                }
            }
            GameCenterUiAction.RefreshUploadedGames -> refreshUploadedGames()
            is GameCenterUiAction.UploadedGameFocused -> {
                mutableState.update {
                    it.copy(lastFocusedUploadedGameId = action.gameId)
                }
            }
            is GameCenterUiAction.OpenCloudGame -> {
                // If the account changed since the last discovery, the listed games belong to the
                // old account. In that case the list is refreshed and this open request is
                // dropped.
                if (uploadedGames?.accountScope() != uploadedGamesScope) {
                    refreshUploadedGames()
                    return
                }
                // A null gameId opens without a specific game. A non-null id must be in the
                // current discovered list, or nothing happens.
                val knownGameFocus = action.gameId == null ||
                    mutableState.value.uploadedGames?.games?.any { it.gameId == action.gameId } == true
                if (!knownGameFocus) return
                mutableState.update {
                    it.copy(lastFocusedUploadedGameId = action.gameId ?: it.lastFocusedUploadedGameId)
                }
                effectChannel.trySend(GameCenterUiEffect.OpenCloudGame(action.gameId))
            }
            GameCenterUiAction.OpenMembership -> {
                if (cloudBenefitsGate(mutableState.value) == CloudBenefitsGate.MEMBERSHIP) {
                    effectChannel.trySend(GameCenterUiEffect.OpenMembership)
                }
            }
            GameCenterUiAction.OpenCloudLogin -> {
                if (cloudBenefitsGate(mutableState.value) == CloudBenefitsGate.SIGN_IN) {
                    effectChannel.trySend(GameCenterUiEffect.OpenCloudLogin)
                }
            }
            GameCenterUiAction.SearchRequested -> {
                pendingBaiduSelfStoredOpen = false
                mutableState.update {
                    it.copy(
                        selectedDestination = GameCenterDestination.CATALOG,
                        focusedNavigationKey = "search",
                        isSearchActive = true,
                    )
                }
            }
            is GameCenterUiAction.SearchQueryChanged -> {
                mutableState.update { it.copy(searchQuery = action.query) }
                refreshPage(1)
            }
            is GameCenterUiAction.CategorySelected -> {
                pendingBaiduSelfStoredOpen = false
                mutableState.update {
                    val selectedCategory = resolveGameCenterCategory(it.categories, action.category)
                    it.copy(
                        selectedDestination = GameCenterDestination.CATALOG,
                        selectedCategory = selectedCategory,
                        // Discovery feed categories keep the current group expansion.
                        expandedNavigationGroup = if (isDiscoveryFeedCategory(selectedCategory)) {
                            it.expandedNavigationGroup
                        } else {
                            GameCenterNavigationGroup.CATEGORIES
                        },
                        focusedNavigationKey = GameCenterNavigationKeys.catalog(selectedCategory),
                        searchQuery = "",
                        isSearchActive = false,
                        lastFocusedGameId = null,
                    )
                }
                refreshPage(1)
            }
            is GameCenterUiAction.PageRequested -> refreshPage(action.page)
            is GameCenterUiAction.ConfigurePageSize -> {
                if (action.pageSize > 0 && action.pageSize != mutableState.value.pageSize) {
                    val previousPageSize = mutableState.value.pageSize
                    val currentPage = mutableState.value.currentPage
                    val currentFirstItemIndex = (currentPage - 1) * previousPageSize
                    // The first visible item survives a page-size change. For example, page 3 at
                    // size 10 starts at item 20; at size 8 that gives 20 / 8 + 1 = page 3, which
                    // covers items 16 to 23 and so still shows item 20.
                    val nextPage = currentFirstItemIndex / action.pageSize + 1
                    mutableState.update { it.copy(pageSize = action.pageSize) }
                    refreshPage(nextPage)
                }
            }
            is GameCenterUiAction.GameFocused -> {
                mutableState.update { it.copy(lastFocusedGameId = action.id) }
            }
            is GameCenterUiAction.ItemClicked -> {
                mutableState.update { it.copy(lastFocusedGameId = action.id) }
                openDetail(action.id)
            }
            GameCenterUiAction.PrimaryActionClicked -> handlePrimaryAction()
            is GameCenterUiAction.ImportProfileClicked -> handleImportProfile(action.profile)
            GameCenterUiAction.BackClicked -> {
                // Back is handled in priority order: close the detail, then leave search, then
                // return to the catalog, then navigate out.
                val currentState = mutableState.value
                when {
                    currentState.selectedDetail != null -> {
                        mutableState.update { it.copy(selectedDetail = null) }
                    }
                    currentState.isSearchActive -> {
                        mutableState.update {
                            it.copy(
                                searchQuery = "",
                                isSearchActive = false,
                            )
                        }
                        refreshPage(1)
                    }
                    currentState.selectedDestination != GameCenterDestination.CATALOG -> {
                        pendingBaiduSelfStoredOpen = false
                        mutableState.update {
                            it.copy(
                                selectedDestination = GameCenterDestination.CATALOG,
                                expandedNavigationGroup = if (isDiscoveryFeedCategory(it.selectedCategory)) {
                                    null
                                } else {
                                    GameCenterNavigationGroup.CATEGORIES
                                },
                                focusedNavigationKey = GameCenterNavigationKeys.catalog(it.selectedCategory),
                            )
                        }
                    }
                    else -> {
                        viewModelScope.launch {
                            // `send` suspends until there is buffer space, so this effect is not
                            // dropped. The `trySend` calls elsewhere fail instead when the buffer
                            // is full.
                            effectChannel.send(GameCenterUiEffect.NavigateBack)
                        }
                    }
                }
            }
        }
    }

    private fun openDetail(id: String) {
        // The entry from the current page wins over the cached catalog entry. Whichever is found
        // is shown at once, before the remote fetch.
        val page = currentPageEntries.firstOrNull { it.gameId == id }
        val baseEntry = page ?: catalogEntries.firstOrNull { it.gameId == id }
        currentDetailEntry = baseEntry
        baseEntry?.let { entry ->
            mutableState.update { current ->
                current.copy(selectedDetail = entry.toGameCenterDetailUi(localGames))
            }
        }
        viewModelScope.launch {
            // A failed profile lookup gives no profiles, and a failed detail fetch falls back to
            // the base entry. Either way the detail can still render.
            val profiles = try {
                if (getRunProfiles != null) {
                    val direct = getRunProfiles(id)
                    when {
                        direct.isNotEmpty() -> direct
                        // Lookup order is the game id, then the prefixed key, then the bare
                        // external id. A blank external id skips both fallbacks.
                        baseEntry == null || baseEntry.sourceExternalId.isBlank() -> emptyList()
                        // Fall back to the prefixed launch key, then the bare external id.
                        else -> getRunProfiles("winns.game.steam.${baseEntry.sourceExternalId}")
                            .ifEmpty { getRunProfiles(baseEntry.sourceExternalId) }
                    }
                } else {
                    emptyList()
                }
            } catch (e: Exception) {
                emptyList()
            }
            val detailEntry = try {
                getGameDetail?.invoke(id)
            } catch (e: Exception) {
                null
            }
            val finalEntry = detailEntry ?: baseEntry
            currentDetailEntry = finalEntry
            finalEntry?.let { entry ->
                mutableState.update { current ->
                    if (current.selectedDetail?.id == id) {
                        current.copy(selectedDetail = entry.toGameCenterDetailUi(localGames, profiles))
                    } else {
                        current
                    }
                }
            }
        }
    }

    private fun refreshPageLegacy(page: Int) {
        val current = mutableState.value
        val query = current.searchQuery.trim().lowercase()
        val categories = catalogEntries.toGameCenterCategories()
        val selectedCategory = resolveGameCenterCategory(categories, current.selectedCategory)
        val sourceList = catalogEntries.map { entry ->
            entry.toGameCenterItemUi(localGames)
        }
        val filtered = sourceList.filter { item ->
            val matchesCategory = when {
                // "All" and "Top Sellers" keep every item. Top Sellers differs only in the price
                // sort below.
                selectedCategory.equals("All", ignoreCase = true) -> true
                selectedCategory.equals("Top Sellers", ignoreCase = true) -> true
                selectedCategory.equals("Specials", ignoreCase = true) -> item.discountPercent > 0
                selectedCategory.equals("Upcoming", ignoreCase = true) -> item.isComingSoon
                else -> item.genres.any { it.equals(selectedCategory, ignoreCase = true) } ||
                    item.category.equals(selectedCategory, ignoreCase = true)
            }
            val matchesSearch =
                query.isEmpty() ||
                    item.title.lowercase().contains(query) ||
                    item.publisher.lowercase().contains(query) ||
                    item.genres.any { it.lowercase().contains(query) }
            matchesCategory && matchesSearch
        }
        // Feed categories are sorted locally.
        val displayItems = when {
            selectedCategory.equals("Top Sellers", ignoreCase = true) -> {
                filtered.sortedByDescending { it.price }
            }
            selectedCategory.equals("Specials", ignoreCase = true) -> {
                filtered.sortedByDescending { it.discountPercent }
            }
            else -> filtered
        }
        // Ceiling division: 25 items at size 10 gives (25 + 9) / 10 = 3 pages. An empty list gives
        // 0, which is raised to 1, so page 1 shows no items.
        val totalPages = ((displayItems.size + current.pageSize - 1) / current.pageSize).coerceAtLeast(1)
        // Out-of-range requests are clamped. For example, page 7 of 3 shows page 3, and page 0
        // shows page 1.
        val safePage = page.coerceIn(1, totalPages)
        val startIndex = (safePage - 1) * current.pageSize
        mutableState.update {
            it.copy(
                selectedCategory = selectedCategory,
                currentPage = safePage,
                totalItems = displayItems.size,
                items = displayItems.drop(startIndex).take(current.pageSize),
                isLoading = false,
            )
        }
    }

    fun refreshUploadedGames() {
        // Without a discovery port this does nothing.
        val discovery = uploadedGames ?: return
        uploadedGamesSequence += 1
        val sequence = uploadedGamesSequence
        uploadedGamesJob?.cancel()
        val accountScope = discovery.accountScope()
        // A change of account, or no account at all, clears the shown games and the remembered
        // focus. This keeps one account's games from being listed or focused under another.
        if (accountScope != uploadedGamesScope || accountScope == null) {
            uploadedGamesScope = accountScope
            mutableState.update {
                it.copy(
                    uploadedGames = null,
                    lastFocusedUploadedGameId = null,
                )
            }
        }
        if (accountScope == null) {
            pendingBaiduSelfStoredOpen = false
            mutableState.update {
                it.copy(
                    uploadedGamesLoading = false,
                    uploadedGames = UploadedGameDiscovery(
                        membershipState = null,
                        status = UploadedGameDiscoveryStatus.SIGNED_OUT,
                    ),
                )
            }
            return
        }
        mutableState.update {
            it.copy(uploadedGamesLoading = true)
        }
        uploadedGamesJob = viewModelScope.launch {
            val result = discovery.discover(accountScope)
            // Drop results from a superseded request.
            if (sequence != uploadedGamesSequence) return@launch
            mutableState.update {
                it.copy(
                    uploadedGamesLoading = false,
                    uploadedGames = result,
                )
            }
            openPendingBaiduSelfStoredIfAuthorized()
        }
    }

    private fun openPendingBaiduSelfStoredIfAuthorized() {
        // Opens at most once per request, because the flag is cleared before the effect is sent.
        // It needs a finished load on the BAIDU_SELF_STORED destination, an ACTIVE membership, a
        // status other than MEMBERSHIP_REQUIRED, and a non-null account scope.
        if (pendingBaiduSelfStoredOpen && !mutableState.value.uploadedGamesLoading &&
            mutableState.value.selectedDestination == GameCenterDestination.BAIDU_SELF_STORED
        ) {
            val discovery = mutableState.value.uploadedGames
            if (discovery != null &&
                discovery.membershipState == MembershipState.ACTIVE &&
                discovery.status != UploadedGameDiscoveryStatus.MEMBERSHIP_REQUIRED &&
                discovery.accountScope != null
            ) {
                pendingBaiduSelfStoredOpen = false
                effectChannel.trySend(GameCenterUiEffect.OpenBaiduSelfStored)
            }
        }
    }

    private fun refreshPage(page: Int) {
        val current = mutableState.value
        if (getCatalogPage == null) {
            refreshPageLegacy(page)
            return
        }
        // Cancels the previous load so that an older page cannot overwrite a newer one. The state
        // is read before launching, so the load uses the category, query and page size in force
        // when refreshPage was called.
        pageLoadJob?.cancel()
        pageLoadJob = viewModelScope.launch {
            // Unlike the legacy path, the requested page is passed through and stored without
            // clamping.
            val result = getCatalogPage(current.selectedCategory, current.searchQuery, page, current.pageSize)
            currentPageEntries = result.entries
            mutableState.update {
                it.copy(
                    currentPage = page,
                    totalItems = result.totalCount,
                    items = result.entries.map { entry -> entry.toGameCenterItemUi(localGames) },
                    isLoading = false,
                )
            }
        }
    }

    private fun handleImportProfile(profile: GameCenterContainerProfileUi) {
        val detail = mutableState.value.selectedDetail ?: return
        // Only the chosen profile is marked importing. The effect carries the title and id
        // captured before this update.
        mutableState.update { current ->
            val updated = current.selectedDetail?.containerProfiles?.map {
                if (it.id == profile.id) it.copy(isImporting = true) else it
            }.orEmpty()
            current.copy(selectedDetail = current.selectedDetail?.copy(containerProfiles = updated))
        }
        viewModelScope.launch {
            effectChannel.send(GameCenterUiEffect.ImportContainerProfile(detail.title, profile, detail.id))
        }
    }

    private fun handlePrimaryAction() {
        val detail = mutableState.value.selectedDetail ?: return
        // A game that is already imported opens directly. Otherwise the user is sent to import it.
        val effect = detail.localGameId?.let { GameCenterUiEffect.OpenImportedGame(it) }
            ?: GameCenterUiEffect.NavigateToImport
        viewModelScope.launch {
            effectChannel.send(effect)
        }
    }
}
