package dev.obnofen.data.catalog

import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.domain.catalog.RunProfileMatchMethod
import dev.obnofen.core.domain.catalog.RunProfileTier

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
    // One non-baseline profile for any game drops every baseline in the list, including those of
    // games with no other profile. An empty list comes back unchanged.
    val hasCommunity = any { !it.isBaseline() }
    return if (hasCommunity) filterNot { it.isBaseline() } else this
}

/**
 * Per-game variant: filters baseline profiles only from games that already have
 * community/official-strong profiles.  Games with zero community profiles keep
 * their baselines — they are the only fallback.
 */
private fun List<CatalogRunProfile>.filterBaselinesIfCommunityExistsPerGame(): List<CatalogRunProfile> {
    // These are the games that have at least one non-baseline profile. Baselines survive only for
    // games outside this set.
    val gamesWithCommunity = filter { !it.isBaseline() }
        .map { it.canonicalGameId }
        .toSet()
    return filterNot { profile ->
        profile.canonicalGameId in gamesWithCommunity && profile.isBaseline()
    }
}

private fun List<Map<String, Any?>>.toDomainRunProfiles(): List<CatalogRunProfile> {
    // Maps that fail conversion are dropped silently, so they never take part in the revision
    // de-duplication below.
    val profiles = mapNotNull { it.toCatalogRunProfileOrNull() }
    return profiles.sortedRunProfiles()
}

/**
 * Keeps the highest revision per profile id, then orders by game, descending
 * rank score, profile id and descending revision.
 */
private fun List<CatalogRunProfile>.sortedRunProfiles(): List<CatalogRunProfile> {
    // Each group holds at least one element, so mapNotNull never drops a group here. When
    // revisions tie, maxByOrNull keeps the first one met in input order.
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

fun Map<String, Any?>.toCatalogEntryOrNull(): CatalogGameEntry? {
    // The snake_case key is read only when the camelCase key is absent or null. A blank camelCase
    // value does not fall back; it makes the whole entry null.
    val gameId = (this["gameId"] ?: this["canonical_game_id"])?.toString()?.takeIf { it.isNotBlank() } ?: return null
    // Title is the only other required field. Every other field defaults to empty, 0, 0.0 or
    // false.
    val title = this["title"]?.toString()?.takeIf { it.isNotBlank() } ?: return null
    // Numeric fields must already be Number, so a string like "12" becomes 0. Flags accept a
    // Boolean or exactly "true"/"false" (case-sensitive); anything else becomes false.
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
