/*
 * Maps catalog entries to the game center's tile and detail UI models. Each entry is linked to an
 * imported library game when their catalog identities match. Both mappers use formatPrice for the
 * current and struck-through prices, and matchingLocalGame for the local link. The detail mapper
 * also turns save-path rules into readable lines, and keeps, ranks and flattens this game's run
 * profiles into display rows. catalogColor gives each tile a fixed fallback colour per id, and
 * renderableCatalogMediaUrl lets only http(s) non-video addresses reach the image loader.
 */
package dev.obnofen.feature.gamecenter

import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.domain.catalog.RunProfileTier
import dev.obnofen.core.domain.catalog.RuntimeFamily
import dev.obnofen.core.domain.catalog.SavePathRoot
import dev.obnofen.core.domain.catalog.toLibraryGameIdentityOrNull

internal fun CatalogGameEntry.toGameCenterItemUi(localGames: List<LibraryGame>): GameCenterItemUi {
    val price = formatPrice(finalPriceCents, currency, isFree)
    // An original price shows only for a real markdown: a positive discount with the initial price
    // above the final one. For example, CNY 9800 reduced to 4900 cents shows ¥98 beside ¥49. In
    // every other case it is an empty string.
    val origPrice = if (discountPercent > 0 && initialPriceCents > finalPriceCents) {
        formatPrice(initialPriceCents, currency, false)
    } else ""

    // A positive rating shows as a one-decimal star badge, so 8.46 becomes ★ 8.5. Otherwise the
    // badge shows the review description, or a placeholder when that is blank. Genres fall back to
    // the single category when the entry lists none.
    return GameCenterItemUi(
        id = gameId,
        title = title,
        publisher = publisher,
        category = category,
        bannerColorHex = catalogColor(gameId),
        ratingBadge = if (rating > 0) "★ ${"%.1f".format(rating)}" else reviewScoreDesc.ifBlank { "待评分" },
        coverUrl = coverUrl,
        rating = rating,
        localGameId = matchingLocalGame(this, localGames)?.id,
        genres = genres.ifEmpty { if (category.isNotBlank()) listOf(category) else emptyList() },
        totalReviews = totalReviews,
        reviewScoreDesc = reviewScoreDesc,
        isFree = isFree,
        isComingSoon = isComingSoon,
        priceFormatted = price,
        originalPriceFormatted = origPrice,
        discountPercent = discountPercent
    )
}

/**
 * profiles may include other games' records, because only those whose canonicalGameId equals this
 * gameId and that are not withdrawn are kept.
 */
internal fun CatalogGameEntry.toGameCenterDetailUi(
    localGames: List<LibraryGame>,
    profiles: List<CatalogRunProfile> = emptyList()
): GameCenterDetailUi {
    // The match is resolved once and reused for both the detail state and localGameId, so the two
    // always agree.
    val installed = matchingLocalGame(this, localGames)
    val price = formatPrice(finalPriceCents, currency, isFree)
    val origPrice = if (discountPercent > 0 && initialPriceCents > finalPriceCents) {
        formatPrice(initialPriceCents, currency, false)
    } else ""
    // A null saveMetadata counts as no rules, which selects the no-rules text for saveType and the
    // not-recorded text for savePath.
    val saveRules = saveMetadata?.rules.orEmpty()
    val saveType = if (saveRules.isEmpty()) "尚无存档规则" else "已收录存档规则 · 本机文件待检测"
    // Each rule becomes one line: its root token mapped to a folder label, then the template with
    // leading slashes removed so no double slash appears. For example, WIN_APP_DATA with
    // /Studio/Saves gives AppData/Roaming/Studio/Saves. Roots without a label fall back to the
    // enum name. With no rules the joined text is blank, so the fixed notice replaces it instead
    // of a guessed path.
    val savePath = saveRules.joinToString("\n") { rule ->
        val root = when (rule.rootToken) {
            SavePathRoot.WIN_DOCUMENTS -> "Documents"
            SavePathRoot.WIN_LOCAL_APP_DATA -> "AppData/Local"
            SavePathRoot.WIN_APP_DATA -> "AppData/Roaming"
            SavePathRoot.WIN_LOCAL_APP_DATA_LOW -> "AppData/LocalLow"
            SavePathRoot.WIN_SAVED_GAMES -> "Saved Games"
            SavePathRoot.GAME_INSTALL_DIR -> "游戏根目录"
            SavePathRoot.STEAM_USER_DATA -> "Steam/userdata"
            else -> rule.rootToken.name
        }
        "$root/${rule.pathTemplate.trimStart('/')}"
    }.ifBlank { "尚未收录，不根据游戏名称推测路径" }
    return GameCenterDetailUi(
        id = gameId,
        title = title,
        publisher = publisher,
        category = category,
        summary = summary,
        state = if (installed == null) GameCenterDetailState.CATALOG_ONLY else GameCenterDetailState.IMPORTED_LOCAL,
        releaseDate = releaseDate,
        requiredStorage = systemRequirements.toDisplayPlainText(),
        supportedLanguages = supportedLanguages,
        ratingBadge = rating.takeIf { it > 0 }?.let { "★ ${"%.1f".format(it)}" }.orEmpty(),
        ratingDescription = when {
            // Description and count together read "desc (count)". Either one alone shows by
            // itself, and with neither the result is empty.
            reviewScoreDesc.isNotBlank() && totalReviews > 0 -> "$reviewScoreDesc ($totalReviews)"
            reviewScoreDesc.isNotBlank() -> reviewScoreDesc
            totalReviews > 0 -> "$totalReviews 评价"
            else -> ""
        },
        coverUrl = coverUrl,
        bannerUrl = bannerUrl,
        screenshotUrls = screenshotUrls,
        videoUrl = videoUrl,
        rating = rating,
        localGameId = installed?.id,
        genres = genres.ifEmpty { if (category.isNotBlank()) listOf(category) else emptyList() },
        features = features,
        totalReviews = totalReviews,
        reviewScoreDesc = reviewScoreDesc,
        isFree = isFree,
        isComingSoon = isComingSoon,
        priceFormatted = price,
        originalPriceFormatted = origPrice,
        discountPercent = discountPercent,
        saveType = saveType,
        savePath = savePath,
        containerProfiles = profiles
            .filter { it.canonicalGameId == gameId && !it.isWithdrawn }
            .sortedWith(compareByDescending<CatalogRunProfile> { it.rankScore }.thenByDescending { it.revision })
            .map { profile ->
                val c = profile.configuration
                // Profiles arrive sorted by rankScore, highest first, with ties broken by the
                // higher revision. Missing configuration fields show a not-provided label, and
                // dxvkVersion falls back to the vkd3d version before that. The device field
                // prefers the SoC, then the GPU family.
                GameCenterContainerProfileUi(
                    id = profile.profileId,
                    name = profile.profileName,
                    tier = when (profile.tier) {
                        RunProfileTier.BASELINE -> "基础配置 · 本游戏待验证"
                        RunProfileTier.COMMUNITY_REPORTED -> "社区报告 · 本机待验证"
                        // DEVICE_VERIFIED reads as a verified record only when isVerified is also
                        // set.
                        RunProfileTier.DEVICE_VERIFIED -> if (profile.isVerified) "已验证记录 · 本机待验证" else "待核实记录"
                        RunProfileTier.USER_TUNED -> "用户调优"
                        RunProfileTier.UNKNOWN -> "验证状态未知"
                    },
                    wineVersion = c.wineVersion.ifBlank { "未提供" },
                    dxWrapper = c.dxWrapper ?: "未提供",
                    dxvkVersion = c.dxvkVersion ?: c.vkd3dVersion ?: "未提供",
                    emulatorPreset = (c.emulator ?: when (c.runtimeFamily) {
                        // An explicit emulator name wins, and only without one is a label derived
                        // from the runtime family.
                        RuntimeFamily.FEX_ARM64EC -> "FEXCore"
                        RuntimeFamily.BOX64_WINE -> "Box64"
                        RuntimeFamily.UNKNOWN -> "未提供"
                    }).let { base ->
                        val suffix = c.box64Preset ?: c.fexPreset
                        // The Box64 preset, or else the FEX preset, is appended in parentheses
                        // when it is non-blank, so Box64 with preset stable gives "Box64
                        // (stable)". Only a null Box64 preset falls through to the FEX preset.
                        if (suffix.isNullOrBlank()) base else "$base ($suffix)"
                    },
                    syncMode = c.syncMode.ifBlank { "未提供" },
                    resolution = "${c.resolution.width}×${c.resolution.height}",
                    fpsBadge = "未提供帧率记录",
                    sourceBadge = profile.sourceType,
                    deviceModel = profile.target.soc
                        ?: profile.target.gpuFamily
                        ?: "未提供设备范围"
                )
            },

    )
}

/**
 * Free wins over any amount, and a paid entry with a non-positive amount gives an empty string.
 * Known codes map to symbols regardless of case, an unknown code is used as a prefix followed by a
 * space, and a blank code defaults to ¥.
 */
private fun formatPrice(cents: Int, currency: String, isFree: Boolean): String {
    if (isFree) return "Free"
    if (cents <= 0) return ""
    val symbol = when (currency.uppercase()) {
        "CNY", "RMB" -> "¥"
        "USD" -> "$"
        "EUR" -> "€"
        "GBP" -> "£"
        else -> if (currency.isNotBlank()) "$currency " else "¥"
    }
    // Whole units drop the decimals, so 4900 cents gives ¥49 and 4999 gives ¥49.99.
    return if (cents % 100 == 0) "$symbol${cents / 100}" else "$symbol%.2f".format(cents / 100.0)
}

// Prefers the single match; among several, the most recently updated one wins.
private fun matchingLocalGame(entry: CatalogGameEntry, localGames: List<LibraryGame>): LibraryGame? {
    // An entry without a library identity can never match, and with no matches both branches below
    // yield null.
    val expectedIdentity = entry.toLibraryGameIdentityOrNull() ?: return null
    val matches = localGames.filter { game ->
        game.catalogIdentity == expectedIdentity
    }
    return matches.singleOrNull() ?: matches.maxByOrNull(LibraryGame::updatedAtEpochMillis)
}

// Stable placeholder color picked from the game id.
private fun catalogColor(gameId: String): Long {
    val palette = longArrayOf(
        0xFF19324A, 0xFF5A2337, 0xFF234A3B,
        0xFF4A315F, 0xFF6A3B21, 0xFF234A59
    )
    // Masking the sign bit keeps the index non-negative, so a hash of -7 becomes 2147483641, which
    // picks index 1 of the six colours, and that is the same every time.
    return palette[(gameId.hashCode() and Int.MAX_VALUE) % palette.size]
}

// Catalog artwork the image loader can show: an http(s) image address. Blank values, other schemes
// and video files give null, so the tile keeps its colour placeholder.
internal fun renderableCatalogMediaUrl(url: String): String? =
    url.trim().takeIf { candidate ->
        (candidate.startsWith("https://") || candidate.startsWith("http://")) &&
            VideoExtensions.none { candidate.substringBefore('?').endsWith(it, ignoreCase = true) }
    }

/**
 * These are compared against the address with its query string removed and case ignored, so
 * clip.MP4?x=1 is still rejected.
 */
private val VideoExtensions = listOf(".mp4", ".webm", ".m3u8", ".mov")
