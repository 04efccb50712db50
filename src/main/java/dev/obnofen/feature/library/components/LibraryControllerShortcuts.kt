/*
 * Adds a preview key handler so gamepad and keyboard keys act as library shortcuts before focused
 * children receive them. Back keys are always consumed and send Back on key up. Other keys map to
 * an overlay request or an import action only when no toolbar overlay or modal dialog is open and
 * the state allows it. Unmatched keys return false and pass through. Matched keys consume both key
 * down and key up, but the action runs only on key up, so one press fires once.
 */
package dev.obnofen.feature.library.components

import android.view.KeyEvent
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

import dev.obnofen.core.domain.LibrarySection
import dev.obnofen.feature.library.LibraryUiAction
import dev.obnofen.feature.library.LibraryUiState

internal fun Modifier.libraryControllerShortcuts(
    state: LibraryUiState,
    overlayOpen: Boolean,
    onOverlayRequested: (LibraryToolbarOverlay) -> Unit,
    onAction: (LibraryUiAction) -> Unit,
): Modifier = onPreviewKeyEvent { event ->
    val keyCode = event.nativeKeyEvent.keyCode
    // Each key is tested by both its Compose Key and its native keycode, so it matches whichever
    // mapping the device reports.
    val isBack = event.key == Key.ButtonB ||
        event.key == Key.Back ||
        event.key == Key.Escape ||
        keyCode == KeyEvent.KEYCODE_BUTTON_B ||
        keyCode == KeyEvent.KEYCODE_BACK

    // Key down is consumed as well, so focused children never see half of a back press.
    if (isBack) {
        if (event.type == KeyEventType.KeyUp) {
            onAction(LibraryUiAction.Back)
        }
        return@onPreviewKeyEvent true
    }

    // Each branch yields a deferred () -> Unit. The outer braces are the branch body and the inner
    // braces the lambda, which runs later only on key up.
    val action = when {
        // While an overlay or dialog is open, every shortcut except Back falls through to it
        // unhandled.
        overlayOpen || state.hasModalDialog -> null
        event.key == Key.ButtonL1 || keyCode == KeyEvent.KEYCODE_BUTTON_L1 ->
            { { onOverlayRequested(LibraryToolbarOverlay.SECTIONS) } }
        event.key == Key.ButtonY || keyCode == KeyEvent.KEYCODE_BUTTON_Y ->
            { { onOverlayRequested(LibraryToolbarOverlay.SEARCH) } }
        event.key == Key.ButtonR1 || keyCode == KeyEvent.KEYCODE_BUTTON_R1 ->
            { { onOverlayRequested(LibraryToolbarOverlay.SORT_FILTER) } }
        (event.key == Key.ButtonStart || keyCode == KeyEvent.KEYCODE_BUTTON_START) &&
            !state.loading &&
            state.error == null -> { { onAction(LibraryUiAction.ImportRequested) } }
        (event.key == Key.ButtonX || keyCode == KeyEvent.KEYCODE_BUTTON_X) &&
            state.focusedGameId != null ->
            { { onOverlayRequested(LibraryToolbarOverlay.GAME_OPTIONS) } }
        (event.key == Key.ButtonR2 || keyCode == KeyEvent.KEYCODE_BUTTON_R2) &&
            state.section is LibrarySection.Group &&
            !state.operationInProgress ->
            { { onOverlayRequested(LibraryToolbarOverlay.GROUP_OPTIONS) } }
        else -> null
    } ?: return@onPreviewKeyEvent false
    // Reaching this point means the key matched, so the key down event is also consumed here
    // without running the action.
    if (event.type == KeyEventType.KeyUp) action.invoke()
    true
}

/**
 * True when any one of the group editor, the membership editor or the delete confirmation is set.
 */
private val LibraryUiState.hasModalDialog: Boolean
    get() = groupEditor != null ||
        membershipEditorGameId != null ||
        deleteGroupConfirmation != null
