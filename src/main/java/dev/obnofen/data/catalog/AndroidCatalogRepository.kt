/*
 * Turns the sync coordinator's raw map-based catalog and run-profile data into domain entries and
 * profiles, and holds both in state flows. Entries start from the coordinator's active cache and
 * are then merged in the background with the optional metadata store. Lookups, paging and refresh
 * fall back between stored, in-memory and server data, and write richer results back into the flow
 * and, where a store exists, into the store. Run profiles are reduced to their highest revision
 * per id, sorted, and have baseline fallbacks hidden for games that also have community profiles.
 */
package dev.obnofen.data.catalog

import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.catalog.CatalogPageResult
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.domain.catalog.CatalogRunProfileRepository
import dev.obnofen.core.domain.catalog.RunProfileTier
import dev.obnofen.core.domain.catalog.RunProfileMatchMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Serves both repository interfaces from one coordinator. When metadataStore is null, every store
 * read yields nothing and every save is skipped, so data lives only in memory and on the server.
 */
class AndroidCatalogRepository(
    private val coordinator: CatalogSyncCoordinator,
    private val metadataStore: GameMetadataStore? = null,
) : CatalogRepository, CatalogRunProfileRepository {
    /**
     * Filled synchronously at construction from the coordinator's current profiles. The per-game
     * baseline filter runs here so a game with community profiles never exposes its baselines.
     */
    private val runProfiles = MutableStateFlow(
        coordinator.activeProfiles.toDomainRunProfiles().filterBaselinesIfCommunityExistsPerGame()
    )
    /**
     * Maps without a usable id and title are dropped here, so the flow only ever holds parseable
     * entries.
     */
    private val entries = MutableStateFlow(
        coordinator.activeEntries.mapNotNull { it.toCatalogEntryOrNull() }
    )

    init {
        if (metadataStore != null) {
            // Runs in its own scope, not tied to any lifecycle, and construction returns before it
            // finishes. Early collectors therefore first see only coordinator entries, and the
            // store merge arrives as a later emission.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                val fromStore = metadataStore.loadAll()
                if (fromStore.isNotEmpty()) {
                    // The update lambda may be retried under contention, so it only rebuilds from
                    // current. Stored wins when no entry has that id, or when it has a summary,
                    // cover or screenshots. Example: cached g1 with a cover and stored g1 with all
                    // three blank keeps the cached g1. The map keeps the existing order and
                    // appends new ids.
                    entries.update { current ->
                        val byId = current.associateBy { it.gameId }.toMutableMap()
                        for (stored in fromStore) {
                            val existing = byId[stored.gameId]
                            byId[stored.gameId] = if (existing == null) {
                                stored
                            } else if (stored.summary.isNotBlank() || stored.coverUrl.isNotBlank() || stored.screenshotUrls.isNotEmpty()) {
                                stored
                            } else {
                                existing
                            }
                        }
                        byId.values.toList()
                    }
                }
            }
        }
    }

    override fun observeCatalogEntries(): Flow<List<CatalogGameEntry>> {
        // Exposed read-only; new collectors get the current list at once, and rapid updates may be
        // conflated.
        return entries.asStateFlow()
    }

    /**
     * Stored is preferred over cached, and either counts as rich only with a non-blank summary or
     * cover. Screenshots are not considered here, unlike in the init merge.
     */
    override suspend fun getCatalogEntry(gameId: String): CatalogGameEntry? = withContext(Dispatchers.IO) {
        val cached = entries.value.firstOrNull { it.gameId == gameId }
        val stored = metadataStore?.load(gameId)
        // Prefer stored entry when it has richer metadata (e.g. after detail fetch); otherwise cached
        val best = when {
            stored != null && (stored.summary.isNotBlank() ||
                stored.coverUrl.isNotBlank()) -> stored
            cached != null && (cached.summary.isNotBlank() ||
                cached.coverUrl.isNotBlank()) -> cached
            stored != null -> stored
            else -> cached
        }
        // A rich local hit is upserted into the flow so observers see the same entry the caller
        // received, and no network call is made.
        if (best != null && (best.summary.isNotBlank() || best.coverUrl.isNotBlank())) {
            entries.update { current ->
                val index = current.indexOfFirst { it.gameId == gameId }
                if (index >= 0) {
                    current.toMutableList().apply {
                        set(index, best)
                    }
                } else {
                    current + best
                }
            }
            return@withContext best
        }
        // No rich data locally: try to refresh from catalog detail endpoint
        val serverDetail = coordinator.fetchGameDetail(gameId)
            ?.toCatalogEntryOrNull()
        // Reached only when neither copy has a summary or cover. A server result is persisted and
        // upserted; if the fetch or parse fails, the sparse local entry, or null, is returned.
        if (serverDetail != null) {
            metadataStore?.save(serverDetail)
            entries.update { current ->
                val index = current.indexOfFirst { it.gameId == gameId }
                if (index >= 0) {
                    current.toMutableList().apply {
                        set(index, serverDetail)
                    }
                } else {
                    current + serverDetail
                }
            }
            serverDetail
        } else {
            best
        }
    }

    /**
     * The store is written before the flow, so an observer that reacts by reloading from the store
     * finds the entry already saved.
     */
    override suspend fun saveCatalogEntry(entry: CatalogGameEntry) {
        withContext(Dispatchers.IO) {
            metadataStore?.save(entry)
            entries.update { current ->
                val index = current.indexOfFirst { it.gameId == entry.gameId }
                if (index >= 0) {
                    current.toMutableList().apply {
                        set(index, entry)
                    }
                } else {
                    current + entry
                }
            }
        }
    }

    /**
     * The server path is tried first. When the fetch returns null, the page is built locally from
     * the in-memory entries.
     */
    override suspend fun getCatalogPage(page: Int, pageSize: Int, category: String?, query: String?, sort: String?): CatalogPageResult =
        withContext(Dispatchers.IO) {
            val serverPage = coordinator.fetchCatalogPage(page, pageSize, category, query, sort)
            if (serverPage != null) {
                // Items that are not maps or that lack an id or title are dropped. Only items with
                // a summary or cover are persisted, so sparse page rows cannot overwrite the
                // store.
                val mappedItems = serverPage.items.mapNotNull { item ->
                    val entry = (item as? Map<*, *>)?.toCatalogEntryOrNull()
                    if (entry != null) {
                        if (entry.summary.isNotBlank() || entry.coverUrl.isNotBlank()) {
                            metadataStore?.save(entry)
                        }
                    }
                    entry
                }
                // Only ids not already in the flow are appended, so a page never replaces an entry
                // already held, including ones enriched by a detail fetch.
                entries.update { current ->
                    val existing = current.map { it.gameId }.toSet()
                    current + mappedItems.filter { it.gameId !in existing }
                }
                // Page numbers and totals come from the server as-is, while entries holds only the
                // items that parsed.
                CatalogPageResult(
                    page = serverPage.page,
                    size = serverPage.size,
                    total = serverPage.total,
                    totalPages = serverPage.totalPages,
                    entries = mappedItems
                )
            } else {
                // The offline path filters the current snapshot, so results depend on what has
                // been loaded or merged so far.
                val allItems = entries.value
                val filtered = allItems.filter { item ->
                    val catMatch = (category.isNullOrBlank() || category.equals("All", true)) || item.category.equals(category, true) || item.genres.any { it.equals(category, true) }
                    val searchMatch = query.isNullOrBlank() || item.title.contains(query, true) || item.publisher.contains(query, true)
                    catMatch && searchMatch
                }
                val total = filtered.size
                // Ceiling division with a floor of one page. Example: 45 items at pageSize 20 give
                // (45+19)/20 = 3 pages, and 0 items still give 1.
                val totalPages = ((total + pageSize - 1) / pageSize).coerceAtLeast(1)
                // Out-of-range requests are clamped rather than returned empty: page 7 of 3
                // becomes 3, and page 0 becomes 1.
                val actualPage = page.coerceIn(1, totalPages)
                // For page 3 of 45 items at size 20, this drops 40 and takes the remaining 5.
                val pageItems = filtered.drop((actualPage - 1) * pageSize).take(pageSize)
                CatalogPageResult(
                    page = actualPage,
                    size = pageSize,
                    total = total,
                    totalPages = totalPages,
                    entries = pageItems
                )
            }
        }

    /**
     * Server categories win whenever they are non-empty. Otherwise they are derived locally: an
     * entry's genres, or its category when it has no genres, trimmed, with blanks removed and
     * duplicates dropped in first-seen order.
     */
    override suspend fun getCategories(): List<String> {
        val serverCats = coordinator.fetchCategories()
        if (!serverCats.isNullOrEmpty()) {
            return serverCats
        }
        val current = entries.value
        return if (current.isNotEmpty()) {
            current.flatMap { item -> item.genres.ifEmpty { listOf(item.category) } }
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
        } else {
            emptyList()
        }
    }

    /**
     * Ids match when equal or when one ends with a dot plus the other. Example: a profile for
     * "steam.123" matches the query "123", and a profile for "123" matches the query "steam.123".
     */
    override suspend fun getRunProfiles(canonicalGameId: String): List<CatalogRunProfile> =
        withContext(Dispatchers.IO) {
            val localMatches = runProfiles.value.filter { profile ->
                profile.canonicalGameId == canonicalGameId ||
                    profile.canonicalGameId.endsWith(".$canonicalGameId") ||
                    canonicalGameId.endsWith(".${profile.canonicalGameId}")
            }
            // Any local community profile short-circuits the server call. The whole-list filter
            // then drops every baseline, even across the different ids the suffix rule matched.
            val hasCommunityMatch = localMatches.any { !it.isBaseline() }
            if (hasCommunityMatch) {
                localMatches.filterBaselinesIfCommunityExists().sortedRunProfiles()
            } else {
                val serverProfiles = coordinator.fetchGameProfiles(canonicalGameId)
                    ?.toDomainRunProfiles()
                    .orEmpty()
                if (serverProfiles.isNotEmpty()) {
                    val filtered = serverProfiles.filterBaselinesIfCommunityExists().sortedRunProfiles()
                    // Every locally matching profile, under the same suffix rule, is replaced by
                    // the server set, and the per-game filter runs again over the whole cache.
                    runProfiles.update { current ->
                        (
                            current.filterNot { profile ->
                                profile.canonicalGameId == canonicalGameId ||
                                    profile.canonicalGameId.endsWith(".$canonicalGameId") ||
                                    canonicalGameId.endsWith(".${profile.canonicalGameId}")
                            } + filtered
                        ).filterBaselinesIfCommunityExistsPerGame()
                    }
                    filtered
                } else {
                    // If the server has nothing or fails, local baselines are still returned,
                    // because they are the only fallback.
                    localMatches.filterBaselinesIfCommunityExists().sortedRunProfiles()
                }
            }
        }

    override suspend fun refreshCatalog(): Result<Int> = withContext(Dispatchers.IO) {
        // Success and OfflineFallback rebuild both flows, while Rejected leaves them untouched and
        // only reports the reason.
        when (val result = coordinator.sync()) {
            is CatalogSyncResult.Success -> {
                val rawCache = coordinator.activeEntries
                val fresh = rawCache.mapNotNull { it.toCatalogEntryOrNull() }
                val persisted = metadataStore?.loadAll().orEmpty()
                // A persisted item replaces the fresh one unless both its summary and cover are
                // blank. A blank persisted item is used only when the fresh cache lacks that id.
                val merged = fresh.associateBy { it.gameId }.toMutableMap()
                for (item in persisted) {
                    merged[item.gameId] = if (item.summary.isBlank() && item.coverUrl.isBlank()) {
                        merged[item.gameId] ?: item
                    } else {
                        item
                    }
                }
                val enrichedCache = merged.values.toList()
                // The flow is assigned wholesale, so ids present before the refresh but absent
                // from both fresh and stored data disappear.
                entries.value = enrichedCache
                // Profiles are always rebuilt from the coordinator's active set, on both success
                // paths.
                runProfiles.value = coordinator.activeProfiles.toDomainRunProfiles().filterBaselinesIfCommunityExistsPerGame()
                Result.success(enrichedCache.size)
            }
            is CatalogSyncResult.OfflineFallback -> {
                // Entries come from the fallback's cached list, while profiles are still read from
                // coordinator.activeProfiles.
                val rawCache = result.cachedEntries
                val fresh = rawCache.mapNotNull { it.toCatalogEntryOrNull() }
                val persisted = metadataStore?.loadAll().orEmpty()
                val merged = fresh.associateBy { it.gameId }.toMutableMap()
                for (item in persisted) {
                    merged[item.gameId] = if (item.summary.isBlank() && item.coverUrl.isBlank()) {
                        merged[item.gameId] ?: item
                    } else {
                        item
                    }
                }
                val enrichedCache = merged.values.toList()
                entries.value = enrichedCache
                runProfiles.value = coordinator.activeProfiles.toDomainRunProfiles().filterBaselinesIfCommunityExistsPerGame()
                // The flows are already replaced before an empty result is turned into a failure,
                // so observers see the empty list too.
                if (enrichedCache.isEmpty()) {
                    Result.failure(IllegalStateException("No verified catalog release is available: ${result.reason}"))
                } else {
                    Result.success(enrichedCache.size)
                }
            }
            is CatalogSyncResult.Rejected -> Result.failure(IllegalStateException(result.reason))
        }
    }
}

/**
 * Returns true when this run profile is a **baseline fallback** — i.e., not a
 * community/official-strong profile.  Used to decide whether to hide baseline
 * profiles once community profiles exist for the same game.
 */
private fun CatalogRunProfile.isBaseline(): Boolean =
    tier == RunProfileTier.BASELINE ||
        match.method == RunProfileMatchMethod.CATALOG_BASELINE ||
        sourceType.equals("WINNS_BASELINE", ignoreCase = true) ||
        (profileId.startsWith("rp_") && (
            profileId.endsWith("_standard") ||
                profileId.endsWith("_compat") ||
                profileId.endsWith("_perf") ||
                profileId.endsWith("_performance")))

/**
 * Filters out baseline fallback profiles **for the entire list** when any
 * community/official-strong profile is present.
 */
private fun List<CatalogRunProfile>.filterBaselinesIfCommunityExists(): List<CatalogRunProfile> {
    // This is all-or-nothing across the list: one community profile for any game removes every
    // baseline in it.
    val hasCommunity = any { !it.isBaseline() }
    return if (hasCommunity) filterNot { it.isBaseline() } else this
}

/**
 * Per-game variant: filters baseline profiles only from games that already have
 * community/official-strong profiles.  Games with zero community profiles keep
 * their baselines — they are the only fallback.
 */
private fun List<CatalogRunProfile>.filterBaselinesIfCommunityExistsPerGame(): List<CatalogRunProfile> {
    // Example: game A with a community profile and a baseline, and game B with only a baseline,
    // keeps A's community profile and B's baseline.
    val gamesWithCommunity = filter { !it.isBaseline() }
        .map { it.canonicalGameId }
        .toSet()
    return filterNot { profile ->
        profile.canonicalGameId in gamesWithCommunity && profile.isBaseline()
    }
}

/**
 * Maps that fail to parse are dropped, and the result is also reduced to the top revision per
 * profile id.
 */
private fun List<Map<*, *>>.toDomainRunProfiles(): List<CatalogRunProfile> {
    val profiles = mapNotNull { it.toCatalogRunProfileOrNull() }
    return profiles.sortedRunProfiles()
}

/**
 * Keeps the highest revision per profile id, then orders by game, descending
 * rank score, profile id and descending revision.
 */
private fun List<CatalogRunProfile>.sortedRunProfiles(): List<CatalogRunProfile> {
    // Groups are never empty, so mapNotNull drops nothing. On a revision tie, maxByOrNull keeps
    // the first one seen. Example: p1 at revisions 1 and 3 keeps only revision 3.
    return groupBy { it.profileId }
        .values
        .mapNotNull { revisions -> revisions.maxByOrNull { it.revision } }
        .sortedWith(
            compareBy<CatalogRunProfile> { it.canonicalGameId }
                .thenByDescending { it.rankScore }
                .thenBy { it.profileId }
                .thenByDescending { it.revision },
        )
}

/**
 * Each field tries the camelCase key and then the snake_case key via the elvis operator, so a
 * camelCase key holding null also falls through. Numbers count only when they are already Number,
 * so the string "12" yields 0. Booleans accept a Boolean or exactly "true"/"false", and anything
 * else gives false.
 */
fun Map<*, *>.toCatalogEntryOrNull(): CatalogGameEntry? {
    // Blank or missing ids and titles reject the whole map, which is what lets the callers use
    // mapNotNull.
    val gameId = (this["gameId"] ?: this["canonical_game_id"])?.toString()?.takeIf { it.isNotBlank() } ?: return null
    val title = this["title"]?.toString()?.takeIf { it.isNotBlank() } ?: return null
    // The same raw language string is both parsed into capabilities and kept verbatim. Features
    // may fall back to categories_json, and rating is read only from "rating".
    return CatalogGameEntry(
        gameId = gameId,
        title = title,
        developer = this["developer"]?.toString().orEmpty(),
        publisher = this["publisher"]?.toString().orEmpty(),
        coverUrl = (this["coverUrl"] ?: this["cover_url"])?.toString().orEmpty(),
        bannerUrl = (this["bannerUrl"] ?: this["banner_url"])?.toString().orEmpty(),
        source = this["source"]?.toString().orEmpty(),
        sourceExternalId = (this["sourceExternalId"] ?: this["source_external_id"])?.toString().orEmpty(),
        genres = parseStringList(this["genres"] ?: this["genres_json"]),
        totalReviews = ((this["totalReviews"] ?: this["total_reviews"]) as? Number)?.toInt() ?: 0,
        reviewScoreDesc = (this["reviewScoreDesc"] ?: this["review_score_desc"])?.toString().orEmpty(),
        isFree = (this["isFree"] ?: this["is_free"])?.let { it as? Boolean ?: it.toString().toBooleanStrictOrNull() } ?: false,
        isComingSoon = (this["isComingSoon"] ?: this["is_coming_soon"])?.let { it as? Boolean ?: it.toString().toBooleanStrictOrNull() } ?: false,
        initialPriceCents = ((this["initialPriceCents"] ?: this["initial_price_cents"]) as? Number)?.toInt() ?: 0,
        finalPriceCents = ((this["finalPriceCents"] ?: this["final_price_cents"]) as? Number)?.toInt() ?: 0,
        discountPercent = ((this["discountPercent"] ?: this["discount_percent"]) as? Number)?.toInt() ?: 0,
        currency = this["currency"]?.toString().orEmpty(),
        priceOverviewJson = (this["priceOverviewJson"] ?: this["price_overview_json"])?.toString().orEmpty(),
        languageCapabilities = SteamLanguageParser.parse(
            (this["supportedLanguages"] ?: this["supported_languages"] ?: this["supported_languages_html"])?.toString().orEmpty(),
        ),
        supportedLanguages = (this["supportedLanguages"] ?: this["supported_languages"] ?: this["supported_languages_html"])?.toString().orEmpty(),
        summary = this["summary"]?.toString().orEmpty(),
        releaseDate = (this["releaseDate"] ?: this["release_date"])?.toString().orEmpty(),
        rating = (this["rating"] as? Number)?.toDouble() ?: 0.0,
        screenshotUrls = parseStringList(this["screenshotUrls"] ?: this["screenshot_urls_json"]),
        features = parseStringList(this["features"] ?: this["features_json"] ?: this["categories_json"]),
        systemRequirements = (this["systemRequirements"] ?: this["system_requirements"])?.toString().orEmpty(),
        category = this["category"]?.toString().orEmpty(),
        videoUrl = (this["videoUrl"] ?: this["video_url"])?.toString().orEmpty(),
        identities = GameSaveMetadataParser.identities(this["identities"]),
        saveMetadata = GameSaveMetadataParser.parse(this["saveMetadata"] ?: this["save_metadata"] ?: this["saveData"]),
    )
}

/** Accepts either a list or a JSON array string; anything else yields an empty list. */
private fun parseStringList(value: Any?): List<String> =
    when (value) {
        is List<*> -> value.mapNotNull { it?.toString() }
        is String -> runCatching {
            (CanonicalJson.parse(value) as? List<*>)?.mapNotNull { it?.toString() }
        }.getOrNull().orEmpty()
        else -> emptyList()
    }
