/*
 * Holds focus requesters for two toolbar targets; forOverlay gives the one matching an overlay, or
 * null when no requester is kept for it.
 */
package dev.obnofen.feature.library.components

import androidx.compose.ui.focus.FocusRequester

internal class LibraryToolbarRequesters {
    val sections = FocusRequester()
    val sortFilter = FocusRequester()

    fun forOverlay(overlay: LibraryToolbarOverlay): FocusRequester? = when (overlay) {
        LibraryToolbarOverlay.SECTIONS -> sections
        LibraryToolbarOverlay.SORT_FILTER -> sortFilter
        // These three overlays have no requester here.
        LibraryToolbarOverlay.SEARCH,
        LibraryToolbarOverlay.GAME_OPTIONS,
        LibraryToolbarOverlay.GROUP_OPTIONS,
        -> null
    }
}
