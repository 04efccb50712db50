/*
 * Lists the library's sort keys, each with its starting direction; only TITLE starts ascending.
 */
package dev.obnofen.core.domain

enum class GameSort(val defaultDescending: Boolean) {
    RECENTLY_PLAYED(defaultDescending = true),
    TITLE(defaultDescending = false),
    IMPORTED_DATE(defaultDescending = true),
    SIZE(defaultDescending = true),
    TOTAL_PLAY_TIME(defaultDescending = true),
}
