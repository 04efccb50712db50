/*
 * Builds the string keys that identify Game Center navigation entries, one for each group and one
 * for each catalog category.
 */
package dev.obnofen.feature.gamecenter

object GameCenterNavigationKeys {
    fun group(group: GameCenterNavigationGroup): String = when (group) {
        GameCenterNavigationGroup.MY_GAMES -> "group:my-games"
        GameCenterNavigationGroup.CATEGORIES -> "group:categories"
    }

    /**
     * Four known names match regardless of case and map to fixed keys. Any other category is
     * trimmed and lower-cased, so " Indie " becomes destination:catalog:indie, and inner spaces
     * are kept.
     */
    fun catalog(category: String): String = when {
        category.equals("All", ignoreCase = true) -> "destination:catalog:all"
        category.equals("Top Sellers", ignoreCase = true) -> "destination:catalog:top_sellers"
        category.equals("Specials", ignoreCase = true) -> "destination:catalog:specials"
        category.equals("Upcoming", ignoreCase = true) -> "destination:catalog:upcoming"
        else -> "destination:catalog:${category.trim().lowercase()}"
    }
}
