/*
 * Draws the library toolbar's three buttons, hosts whichever overlay the caller has open, and puts
 * keyboard focus back on the button that opened an overlay once it closes. The caller owns the
 * open overlay and learns of changes only through onOverlayChanged. Opening records which overlay
 * the toolbar itself started. Closing with restoreFocus turns that record into a restore target. A
 * frame-delayed effect then focuses the matching button and clears the target.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.obnofen.core.domain.GameFilter
import dev.obnofen.core.domain.GameSort
import dev.obnofen.core.domain.LibrarySection
import dev.obnofen.feature.library.LibraryUiAction
import dev.obnofen.feature.library.LibraryUiState
import dev.obnofen.feature.library.R

@Composable
fun LibraryToolbar(
    state: LibraryUiState,
    overlay: LibraryToolbarOverlay?,
    onOverlayChanged: (LibraryToolbarOverlay?) -> Unit,
    noMatchesFocus: FocusRequester,
    onAction: (LibraryUiAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Overlay whose button should get focus back. It stays set until RestoreLibraryToolbarFocus
    // reports success through onRestored.
    val requestFocusAfterClose = remember { mutableStateOf<LibraryToolbarOverlay?>(null) }
    // Overlay most recently opened by one of these buttons. An overlay the caller opens some other
    // way leaves this null, so its close restores no focus.
    val openedFromToolbar = remember { mutableStateOf<LibraryToolbarOverlay?>(null) }
    val buttonFocus = remember { LibraryToolbarRequesters() }

    fun openOverlay(target: LibraryToolbarOverlay) {
        openedFromToolbar.value = target
        onOverlayChanged(target)
    }

    // For example, if SECTIONS was opened from the toolbar and is closed with restoreFocus true,
    // the restore target becomes SECTIONS. If the caller had opened it directly, the target
    // becomes null.
    fun closeOverlay(restoreFocus: Boolean) {
        if (restoreFocus) {
            val openedOverlay = overlay
            requestFocusAfterClose.value =
                overlay?.takeIf { openedOverlay == openedFromToolbar.value }
        }
        // Clear the record on every close so a later caller-driven overlay is not mistaken for a
        // toolbar-opened one.
        openedFromToolbar.value = null
        onOverlayChanged(null)
    }

    LibraryToolbarControls(
        state = state,
        requesters = buttonFocus,
        noMatchesFocus = noMatchesFocus,
        onAction = onAction,
        onOverlayRequested = ::openOverlay,
        modifier = modifier,
    )
    LibraryToolbarOverlayHost(
        state = state,
        overlay = overlay,
        onAction = onAction,
        onClose = ::closeOverlay,
    )
    // Runs after the host has been given the current overlay, so the effect sees overlay become
    // null before it tries to focus.
    RestoreLibraryToolbarFocus(overlay, requestFocusAfterClose.value, buttonFocus) {
        requestFocusAfterClose.value = null
    }
}

@Composable
private fun LibraryToolbarControls(
    state: LibraryUiState,
    requesters: LibraryToolbarRequesters,
    noMatchesFocus: FocusRequester,
    onAction: (LibraryUiAction) -> Unit,
    onOverlayRequested: (LibraryToolbarOverlay) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The spacing's End alignment packs the buttons against the row's trailing edge when they do
    // not fill it.
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(0.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        item {
            LibraryToolButton(
                "+",
                stringResource(R.string.library_import),
                { onAction(LibraryUiAction.ImportRequested) },
                Modifier.testTag("obnofen-action-library-import"),
                active = false,
            )
        }
        item {
            LibraryToolButton(
                "L",
                stringResource(R.string.library_groups),
                { onOverlayRequested(LibraryToolbarOverlay.SECTIONS) },
                Modifier
                    .testTag("obnofen-action-library-groups")
                    .focusRequester(requesters.sections),
                active = state.section !is LibrarySection.All,
            )
        }
        // Both requesters attach to this one button, so the caller can focus it through
        // noMatchesFocus and the restore logic can reach it through sortFilter.
        item {
            LibraryToolButton(
                "R",
                stringResource(R.string.library_sort_filter),
                { onOverlayRequested(LibraryToolbarOverlay.SORT_FILTER) },
                Modifier
                    .testTag("obnofen-action-library-sort-filter")
                    .focusRequester(requesters.sortFilter)
                    .focusRequester(noMatchesFocus),
                // Highlighted whenever sorting or filtering differs from the defaults.
                active = state.sort != GameSort.RECENTLY_PLAYED ||
                    state.filter != GameFilter.ALL ||
                    !state.descending,
            )
        }
    }
}

/**
 * The effect restarts whenever the overlay or the target changes. It acts only when a target is
 * pending and no overlay is open.
 */
@Composable
private fun RestoreLibraryToolbarFocus(
    overlay: LibraryToolbarOverlay?,
    restoreTarget: LibraryToolbarOverlay?,
    requesters: LibraryToolbarRequesters,
    onRestored: () -> Unit,
) {
    LaunchedEffect(overlay, restoreTarget) {
        val target = restoreTarget ?: return@LaunchedEffect
        if (overlay != null) return@LaunchedEffect
        // Wait one frame so the toolbar button is attached again before focusing it.
        withFrameNanos { }
        // A target with no requester is skipped. A failing focus request is swallowed by
        // runCatching, so the target is still cleared below.
        requesters.forOverlay(target)?.let { requester ->
            runCatching { requester.requestFocus() }
        }
        onRestored()
    }
}
