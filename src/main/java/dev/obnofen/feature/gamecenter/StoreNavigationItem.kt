/*
 * Models a navigation rail. Each item pairs a key and a label with a StoreNavigationTarget that
 * says where it leads, and depth and expanded default to 0 and false.
 */
package dev.obnofen.feature.gamecenter

data class StoreNavigationItem(
    val key: String,
    val label: String,
    val target: StoreNavigationTarget,
    val depth: Int = 0,
    val expanded: Boolean = false,
)

/** Where a rail item leads. */
sealed interface StoreNavigationTarget {
    data object Search : StoreNavigationTarget
    data class Group(val group: GameCenterNavigationGroup) : StoreNavigationTarget
    data object UploadedGames : StoreNavigationTarget
    data object BaiduSelfStored : StoreNavigationTarget
    data class Catalog(val category: String) : StoreNavigationTarget
}
