/*
 * Two detail states that separate catalog-only entries from locally imported ones.
 */
package dev.obnofen.feature.gamecenter

enum class GameCenterDetailState {
    CATALOG_ONLY,
    IMPORTED_LOCAL,
}
