package dev.obnofen.feature.library.components

/**
 * The overlays the library toolbar, footer and controller shortcuts can open; at most one shows at
 * a time.
 */
enum class LibraryToolbarOverlay {
    SECTIONS,
    SEARCH,
    SORT_FILTER,
    GAME_OPTIONS,
    GROUP_OPTIONS,
}
