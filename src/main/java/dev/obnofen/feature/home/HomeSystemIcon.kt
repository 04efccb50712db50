/*
 * Names eight home-screen system icons; declaration order fixes each ordinal.
 */
package dev.obnofen.feature.home

internal enum class HomeSystemIcon {
    ALL_GAMES,
    GAME_CENTER,
    CLOUD_LIBRARY,
    IMPORT,
    CONTROLLERS,
    CAPTURES,
    SETTINGS,
    POWER,
}
