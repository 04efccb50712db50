/*
 * Drives a game-center screen on Android. One StateFlow of GameCenterUiState holds everything the
 * screen renders, and a buffered channel carries one-shot effects such as navigation. Actions
 * enter through onAction, which updates state and then starts page loading, detail loading or an
 * uploaded-games refresh. With a page use case, refreshPage launches loadPage for each request and
 * cancels the previous one; without it, refreshPageLegacy filters and pages the locally held
 * catalog entries synchronously. Uploaded-games refreshes are numbered by uploadedGamesSequence so
 * only the latest may write state, and a pending flag lets the self-stored destination open once
 * discovery shows an active membership.
 */
package dev.obnofen.feature.gamecenter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.domain.LibraryGame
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

/**
 * Default category list shown before any remote fetch: the three feed entries, then the translated
 * title of every value in EnglishToChineseGenreMap, so any translated genre matches an entry here.
 */
val builtinGameCenterCategories: List<String> =
    listOf(
        "All",
        "Top Sellers",
        "Upcoming",
        "动作",
        "冒险",
        "角色扮演",
        "策略",
        "模拟",
        "休闲",
        "独立",
        "竞速",
        "体育",
        "免费开玩",
        "大型多人在线",
    )

/**
 * Translates English genre labels into the titles used in the category list; several spellings map
 * to one title, so "RPG" and "Role-playing (RPG)" become the same entry and dedupe together.
 */
private val EnglishToChineseGenreMap: Map<String, String> =
    mapOf(
        "Action" to "动作",
        "Adventure" to "冒险",
        "RPG" to "角色扮演",
        "Role-playing (RPG)" to "角色扮演",
        "Strategy" to "策略",
        "Simulation" to "模拟",
        "Casual" to "休闲",
        "Indie" to "独立",
        "Racing" to "竞速",
        "Sports" to "体育",
        "Free to Play" to "免费开玩",
        "Massively Multiplayer" to "大型多人在线",
        "MMO" to "大型多人在线",
    )

/**
 * Returns the list's own spelling of a case-insensitive match, so "top sellers" resolves to "Top
 * Sellers"; any name not in the list, including an empty one, falls back to "All", which keeps a
 * stale selection valid after the category list changes.
 */
fun List<String>.resolveGameCenterCategory(requested: String): String =
    firstOrNull { category -> category.equals(requested, ignoreCase = true) } ?: "All"

/**
 * The lookup uses the trimmed text and is exact-case, so " Indie " becomes the mapped title while
 * "indie" or an unmapped label such as "Horror" passes through only trimmed.
 */
fun normalizeCatalogCategory(raw: String): String {
    val trimmed = raw.trim()
    return EnglishToChineseGenreMap[trimmed] ?: trimmed
}

/**
 * Derives the category list from catalog entries: "All" first, the two feed entries only when at
 * least one entry exists, then genres in order of first appearance, with an entry's category used
 * when it has no genres. For example, entries with genres ["Action","Indie"] and ["Indie"] yield
 * All, Top Sellers, Upcoming, 动作, 独立.
 */
internal fun List<CatalogGameEntry>.toGameCenterCategories(): List<String> =
    buildList {
        add("All")
        if (this@toGameCenterCategories.isNotEmpty()) {
            add("Top Sellers")
            add("Upcoming")
        }
        this@toGameCenterCategories.forEach { entry ->
            val candidateGenres = if (entry.genres.isNotEmpty()) entry.genres else listOf(entry.category)
            candidateGenres.forEach { genre ->
                val normalized = normalizeCatalogCategory(genre)
                if (
                    normalized.isNotBlank() &&
                    normalized.equals("All", ignoreCase = true).not() &&
                    normalized.equals("Top Sellers", ignoreCase = true).not() &&
                    normalized.equals("Upcoming", ignoreCase = true).not() &&
                    normalized.equals("Game", ignoreCase = true).not() &&
                    normalized.equals("Games", ignoreCase = true).not() &&
                    none { category -> category.equals(normalized, ignoreCase = true) }
                ) {
                    add(normalized)
                }
            }
        }
    }


/**
 * Only the first three dependencies are required; each nullable one switches a feature:
 * getCatalogPage selects the paged path over the legacy one, getCatalogCategories enables the
 * remote category merge, getRunProfiles and getGameDetail enrich the detail view, and
 * uploadedGames enables the uploaded-games destinations.
 */
class GameCenterViewModel(
    private val observeCatalogEntries: ObserveCatalogEntriesUseCase,
    private val refreshCatalog: RefreshCatalogUseCase,
    private val gameLibrary: GameLibraryPort,
    internal val getCatalogPage: GetCatalogPageUseCase?,
    private val getGameDetail: GetCatalogGameDetailUseCase?,
    private val getCatalogCategories: GetCatalogCategoriesUseCase?,
    private val getRunProfiles: GetRunProfilesUseCase?,
    private val uploadedGames: UploadedGameDiscoveryPort?,
) : ViewModel() {
    /**
     * The initial state is loading with the built-in categories; uploadedGamesEnabled is fixed at
     * construction by whether a discovery port was given.
     */
    internal val mutableState = MutableStateFlow(
        GameCenterUiState(
            uploadedGamesEnabled = uploadedGames != null,
            categories = builtinGameCenterCategories,
            isLoading = true,
        ),
    )
    val state: StateFlow<GameCenterUiState> = mutableState.asStateFlow()

    /**
     * BUFFERED lets trySend in onAction queue an effect without suspending while no collector is
     * active; coroutines launched here use send, which suspends when the buffer is full.
     */
    private val effectChannel = Channel<GameCenterUiEffect>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each effect to a single collector, so effects are consumed once and not
     * replayed.
     */
    val effects: Flow<GameCenterUiEffect> = effectChannel.receiveAsFlow()

    /**
     * Holds the running page load so a newer request can cancel it; uploadedGamesJob below plays
     * the same role for uploaded games.
     */
    private var pageLoadJob: Job? = null
    private var uploadedGamesJob: Job? = null
    /**
     * Account scope seen by the last refreshUploadedGames call; OpenCloudGame compares it with the
     * port's current scope to detect an account switch.
     */
    private var uploadedGamesScope: String? = null
    /**
     * Incremented on every uploaded-games refresh; the refresh coroutine compares its own number
     * with this one and discards its results once a newer refresh has started.
     */
    internal var uploadedGamesSequence: Long = 0
    /**
     * Set when the self-stored destination is chosen and cleared by other navigation, a signed-out
     * refresh or a successful open, so OpenBaiduSelfStored fires at most once per selection.
     */
    private var pendingBaiduSelfStoredOpen = false
    internal var currentDetailEntry: CatalogGameEntry? = null
    /**
     * catalogEntries and localGames are the snapshots refreshPageLegacy and openDetail read;
     * openDetail searches currentPageEntries first.
     */
    internal var catalogEntries: List<CatalogGameEntry> = emptyList()
    internal var currentPageEntries: List<CatalogGameEntry> = emptyList()
    internal var localGames: List<LibraryGame> = emptyList()

    init {
        // 观察本地缓存
        viewModelScope.launch {
            // Each collector is given this view model, so catalog and library updates reach it
            // outside onAction.
            observeCatalogEntries().collect(CatalogEntriesCollector(this@GameCenterViewModel))
        }
        viewModelScope.launch {
            gameLibrary.observeLibrary().collect(LibrarySnapshotCollector(this@GameCenterViewModel))
        }
        // 远端拉取 Backend categories
        if (getCatalogCategories != null) {
            viewModelScope.launch {
                // runCatching swallows any failure and leaves the built-in list in place; an empty
                // result does the same.
                runCatching {
                    val fetched = getCatalogCategories()
                    if (fetched.isNotEmpty()) {
                        // Remote titles are normalized and appended after the built-in ones,
                        // skipping blanks, "All", "Game", "Games" and case-insensitive duplicates,
                        // so "Top Sellers" and "Upcoming" are dropped as duplicates. For example,
                        // fetched ["Action","Horror"] adds only "Horror", because "Action" becomes
                        // the built-in 动作.
                        val merged = builtinGameCenterCategories.toMutableList()
                        fetched.forEach { remote ->
                            val title = normalizeCatalogCategory(remote)
                            if (title.isNotBlank() &&
                                !title.equals("All", ignoreCase = true) &&
                                !title.equals("Game", ignoreCase = true) &&
                                !title.equals("Games", ignoreCase = true) &&
                                merged.none { it.equals(title, ignoreCase = true) }
                            ) {
                                merged.add(title)
                            }
                        }
                        // The merged list replaces state.categories, which CategorySelected
                        // resolves against; refreshPageLegacy derives its own list from
                        // catalogEntries instead.
                        mutableState.update { it.copy(categories = merged) }
                    }
                }
            }
        }
        if (getCatalogPage != null) {
            refreshPage(1)
        } else {
            // 触发远端刷新（旧路径）
            viewModelScope.launch {
                // A failed legacy refresh marks the screen offline and stores its message, with a
                // blank message kept as null; success clears both.
                refreshCatalog().onSuccess {
                    mutableState.update { current ->
                        current.copy(isOffline = false, error = null)
                    }
                }.onFailure { error ->
                    mutableState.update { current ->
                        current.copy(
                            isOffline = true,
                            error = error.message?.takeIf(String::isNotBlank),
                        )
                    }
                }
            }
        }
    }

    fun onAction(action: GameCenterUiAction) {
        when (action) {
            GameCenterUiAction.UploadedGamesSelected -> {
                // Moving to the uploaded list cancels any pending self-stored open before the
                // refresh could trigger it.
                pendingBaiduSelfStoredOpen = false
                mutableState.update {
                    it.copy(
                        selectedDestination = GameCenterDestination.UPLOADED_GAMES,
                        expandedNavigationGroup = GameCenterNavigationGroup.MY_GAMES,
                        lastFocusedNavigationKey = "destination:uploaded",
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
                        lastFocusedNavigationKey = "destination:netdisk-self-stored",
                        isSearchActive = false,
                        selectedDetail = null,
                    )
                }
                // The flag is set after the destination changes, because
                // openPendingBaiduSelfStoredIfAuthorized requires BAIDU_SELF_STORED to be
                // selected; refreshUploadedGames still clears it when signed out.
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
                        lastFocusedNavigationKey = GameCenterNavigationKeys.group(action.group),
                    )
                }
            }
            is GameCenterUiAction.NavigationFocused -> {
                mutableState.update {
                    it.copy(
                        lastFocusedNavigationKey = action.key,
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
                // When the account changed since the last refresh, the open request is dropped and
                // a refresh runs instead, so a game id from the previous account is never opened.
                if (uploadedGames?.accountScope() != uploadedGamesScope) {
                    refreshUploadedGames()
                    return
                }
                // A null id opens the cloud view without a specific game; a non-null id must be in
                // the current uploaded list, or nothing happens.
                val knownGameFocus = action.gameId == null ||
                    mutableState.value.uploadedGames?.games?.any { it.gameId == action.gameId } == true
                if (!knownGameFocus) return
                mutableState.update {
                    it.copy(lastFocusedUploadedGameId = action.gameId ?: it.lastFocusedUploadedGameId)
                }
                effectChannel.trySend(GameCenterUiEffect.OpenCloudGame(action.gameId))
            }
            GameCenterUiAction.OpenMembership -> {
                // Membership and sign-in effects are sent only when cloudBenefitsGate reports the
                // matching gate, so a press on a stale button does nothing.
                if (mutableState.value.cloudBenefitsGate() == CloudBenefitsGate.MEMBERSHIP) {
                    effectChannel.trySend(GameCenterUiEffect.OpenMembership)
                }
            }
            GameCenterUiAction.OpenCloudLogin -> {
                if (mutableState.value.cloudBenefitsGate() == CloudBenefitsGate.SIGN_IN) {
                    effectChannel.trySend(GameCenterUiEffect.OpenCloudLogin)
                }
            }
            GameCenterUiAction.SearchRequested -> {
                pendingBaiduSelfStoredOpen = false
                // Search keeps the current category and group expansion; only the destination,
                // focus key and search flag change.
                mutableState.update {
                    it.copy(
                        selectedDestination = GameCenterDestination.CATALOG,
                        lastFocusedNavigationKey = "search",
                        isSearchActive = true,
                    )
                }
            }
            is GameCenterUiAction.SearchQueryChanged -> {
                mutableState.update { it.copy(searchQuery = action.query) }
                // Every query change restarts at page 1; on the paged path the previous load is
                // cancelled, so only the latest query's results land.
                refreshPage(1)
            }
            is GameCenterUiAction.CategorySelected -> {
                pendingBaiduSelfStoredOpen = false
                mutableState.update {
                    // Resolution runs inside update against the current categories, so an unknown
                    // name selects "All".
                    val selectedCategory = it.categories.resolveGameCenterCategory(action.category)
                    it.copy(
                        selectedDestination = GameCenterDestination.CATALOG,
                        selectedCategory = selectedCategory,
                        // Discovery feed categories keep the current group expansion.
                        expandedNavigationGroup = if (isDiscoveryFeedCategory(selectedCategory)) {
                            it.expandedNavigationGroup
                        } else {
                            GameCenterNavigationGroup.CATEGORIES
                        },
                        lastFocusedNavigationKey = GameCenterNavigationKeys.catalog(selectedCategory),
                        searchQuery = "",
                        isSearchActive = false,
                        lastFocusedGameId = null,
                    )
                }
                refreshPage(1)
            }
            is GameCenterUiAction.PageRequested -> refreshPage(action.page)
            is GameCenterUiAction.ConfigurePageSize -> {
                // Changing the page size keeps the first visible item on screen: page 3 at size 10
                // starts at index 20, and at size 8 that index falls on 20 / 8 + 1 = page 3, which
                // shows items 16 to 23. Zero, negative or unchanged sizes are ignored.
                if (action.pageSize > 0 && action.pageSize != mutableState.value.pageSize) {
                    val previousPageSize = mutableState.value.pageSize
                    val currentPage = mutableState.value.currentPage
                    val currentFirstItemIndex = (currentPage - 1) * previousPageSize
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
            // These actions need no state change here.
            GameCenterUiAction.FocusNext,
            GameCenterUiAction.FocusPrevious,
            GameCenterUiAction.OpenSettings,
            -> Unit
            GameCenterUiAction.BackClicked -> {
                val currentState = mutableState.value
                // Back unwinds one layer per press: the detail, then search (reloading page 1
                // without the query), then a non-catalog destination; only from the plain catalog
                // does it ask the host to navigate back.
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
                                lastFocusedNavigationKey = GameCenterNavigationKeys.catalog(it.selectedCategory),
                            )
                        }
                    }
                    else -> {
                        // send runs in a coroutine because it may suspend when the buffer is full.
                        viewModelScope.launch {
                            effectChannel.send(GameCenterUiEffect.NavigateBack)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a detail in two steps: a synchronous first view from the current page, or failing that
     * from the full catalog list, then a coroutine that loads run profiles and the full detail and
     * redraws.
     */
    private fun openDetail(id: String) {
        val page = currentPageEntries.firstOrNull { it.gameId == id }
        val baseEntry = page ?: catalogEntries.firstOrNull { it.gameId == id }
        // If neither list holds the id, selectedDetail is left as it was, and the later redraw
        // applies only while selectedDetail carries this id.
        currentDetailEntry = baseEntry
        baseEntry?.let { entry ->
            mutableState.update { current ->
                current.copy(selectedDetail = entry.toGameCenterDetailUi(localGames))
            }
        }
        viewModelScope.launch {
            // Any failure in the profile lookup yields an empty list instead of stopping the
            // detail load.
            val profiles = try {
                if (getRunProfiles != null) {
                    val direct = getRunProfiles(id)
                    when {
                        direct.isNotEmpty() -> direct
                        // The fallback keys need sourceExternalId, so with no base entry or a
                        // blank external id an empty direct result stays empty.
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
            // A missing or failing detail use case leaves the base entry in use.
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

    /**
     * Synchronous paging over catalogEntries for the path without a page use case. The category
     * list is recomputed from the entries, so a selection that is no longer present resolves to
     * "All" and is written back to state.
     */
    internal fun refreshPageLegacy(page: Int) {
        val current = mutableState.value
        val query = current.searchQuery.trim().lowercase()
        val categories = catalogEntries.toGameCenterCategories()
        val selectedCategory = categories.resolveGameCenterCategory(current.selectedCategory)
        val sourceList = catalogEntries.map { entry ->
            entry.toGameCenterItemUi(localGames)
        }
        val filtered = sourceList.filter { item ->
            val matchesCategory = when {
                // "All" and "Top Sellers" keep every item. Top Sellers differs only in the review-count
                // sort below.
                selectedCategory.equals("All", ignoreCase = true) -> true
                selectedCategory.equals("Top Sellers", ignoreCase = true) -> true
                // "Specials" keeps only discounted items and "Upcoming" only coming-soon ones; any
                // other name matches a normalized genre or, failing that, the normalized category.
                selectedCategory.equals("Specials", ignoreCase = true) -> item.discountPercent > 0
                selectedCategory.equals("Upcoming", ignoreCase = true) -> item.isComingSoon
                else -> item.genres.any { normalizeCatalogCategory(it).equals(selectedCategory, ignoreCase = true) } ||
                    normalizeCatalogCategory(item.category).equals(selectedCategory, ignoreCase = true)
            }
            // Search is a lowercase substring match on title, publisher or any genre; an empty
            // query matches everything.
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
                filtered.sortedWith(TotalReviewsDescending())
            }
            selectedCategory.equals("Specials", ignoreCase = true) -> {
                filtered.sortedWith(DiscountPercentDescending())
            }
            else -> filtered
        }
        // Ceiling division with a minimum of one page: 25 items at size 10 give 3 pages, so a
        // request for page 5 is clamped to 3, starts at index 20 and shows the last 5 items; an
        // empty result still reports page 1.
        val totalPages = ((displayItems.size + current.pageSize - 1) / current.pageSize).coerceAtLeast(1)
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

    /**
     * Bumps the sequence and cancels the previous job before anything else, so the old coroutine's
     * finally sees a newer sequence and leaves the loading flag to this run. Without a discovery
     * port it does nothing.
     */
    fun refreshUploadedGames() {
        val discovery = uploadedGames ?: return
        uploadedGamesSequence += 1
        val sequence = uploadedGamesSequence
        uploadedGamesJob?.cancel()
        val accountScope = discovery.accountScope()
        // A different or missing account clears the shown list and focus at once, so another
        // account's games are never displayed during the load.
        if (accountScope != uploadedGamesScope || accountScope == null) {
            uploadedGamesScope = accountScope
            mutableState.update {
                it.copy(
                    uploadedGames = null,
                    lastFocusedUploadedGameId = null,
                )
            }
        }
        // Signed out needs no coroutine: the state records SIGNED_OUT directly and any pending
        // self-stored open is dropped.
        if (accountScope == null) {
            pendingBaiduSelfStoredOpen = false
            mutableState.update {
                it.copy(
                    uploadedGamesLoading = false,
                    uploadedGames = UploadedGameDiscovery(
                        accountScope = null,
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
            refreshUploadedGamesCoroutine(discovery, accountScope, sequence)
        }
    }

    /**
     * Fires the self-stored effect only while that destination is still selected, loading has
     * finished and discovery shows an active membership for a known account; it runs after each
     * read and when loading ends.
     */
    internal fun openPendingBaiduSelfStoredIfAuthorized() {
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

    internal fun refreshPage(page: Int) {
        // The state snapshot is taken before launching, so loadPage works from the filters at
        // request time; cancelling the previous job means only the latest request completes.
        val current = mutableState.value
        if (getCatalogPage == null) {
            refreshPageLegacy(page)
            return
        }
        pageLoadJob?.cancel()
        pageLoadJob = viewModelScope.launch {
            loadPage(current, page)
        }
    }

    /**
     * Marks the profile as imported in the shown detail before the import effect runs, so the
     * button updates at once; the effect carries the title and id captured before that update.
     */
    private fun handleImportProfile(profile: GameCenterContainerProfileUi) {
        val detail = mutableState.value.selectedDetail ?: return
        mutableState.update { current ->
            val updated = current.selectedDetail?.containerProfiles?.map {
                if (it.id == profile.id) it.copy(isImported = true) else it
            }.orEmpty()
            current.copy(selectedDetail = current.selectedDetail?.copy(containerProfiles = updated))
        }
        viewModelScope.launch {
            effectChannel.send(GameCenterUiEffect.ImportContainerProfile(detail.title, profile, detail.id))
        }
    }

    private fun handlePrimaryAction() {
        val detail = mutableState.value.selectedDetail ?: return
        // A game already in the local library opens directly; otherwise the user is sent to
        // import.
        val effect = detail.localGameId?.let { GameCenterUiEffect.OpenImportedGame(it) }
            ?: GameCenterUiEffect.NavigateToImport
        viewModelScope.launch {
            effectChannel.send(effect)
        }
    }
}
