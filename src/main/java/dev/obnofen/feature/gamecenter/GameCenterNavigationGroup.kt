/*
 * Lists the two navigation groups that GameCenterNavigationKeys maps to key strings.
 */
package dev.obnofen.feature.gamecenter

enum class GameCenterNavigationGroup {
    MY_GAMES,
    CATEGORIES,
}
