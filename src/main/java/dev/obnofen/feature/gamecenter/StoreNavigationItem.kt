package dev.obnofen.feature.gamecenter

/**
 * Items default to depth 0 and not expanded.
 */
data class StoreNavigationItem(
    val key: String,
    val label: String,
    val target: StoreNavigationTarget,
    val depth: Int = 0,
    val expanded: Boolean = false,
)
