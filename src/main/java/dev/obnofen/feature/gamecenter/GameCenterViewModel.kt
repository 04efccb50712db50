package dev.obnofen.feature.gamecenter

import dev.obnofen.core.domain.catalog.CatalogGameEntry

val BuiltinGameCenterCategories: List<String> =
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
 * Matching ignores case and returns the list's own spelling. An unknown name falls back to "All".
 */
fun List<String>.resolveGameCenterCategory(requested: String): String =
    firstOrNull { category -> category.equals(requested, ignoreCase = true) } ?: "All"

fun normalizeCatalogCategory(raw: String): String {
    val trimmed = raw.trim()
    // " Indie " becomes "独立", while an unmapped "Puzzle" passes through trimmed.
    return EnglishToChineseGenreMap[trimmed] ?: trimmed
}

internal fun List<CatalogGameEntry>.toGameCenterCategories(): List<String> =
    buildList {
        add("All")
        // "Top Sellers" and "Upcoming" are only offered when the catalog has entries.
        if (this@toGameCenterCategories.isNotEmpty()) {
            add("Top Sellers")
            add("Upcoming")
        }
        this@toGameCenterCategories.forEach { entry ->
            val candidateGenres = if (entry.genres.isNotEmpty()) entry.genres else listOf(entry.category)
            candidateGenres.forEach { genre ->
                val normalized = normalizeCatalogCategory(genre)
                // Blank, reserved and generic "Game"/"Games" names are skipped. Case-insensitive
                // duplicates keep their first spelling, in order of first appearance.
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
