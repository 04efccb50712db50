/*
 * Names three game center destinations as fixed enum constants.
 */
package dev.obnofen.feature.gamecenter

enum class GameCenterDestination {
    CATALOG,
    UPLOADED_GAMES,
    BAIDU_SELF_STORED,
}
