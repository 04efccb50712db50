/*
 * Renders the library screen from a LibraryUiState and sends user intents back through onAction. A
 * keyed LaunchedEffect moves keyboard focus to a recovery, import or no-matches control, depending
 * on whether the state is loading, failed, empty or filtered to nothing. The local toolbarOverlay
 * state is shared by the controller shortcuts, top bar, content and footer, so any of them can
 * open or close an overlay. LibraryDialogs is drawn after the main layout and gets only state and
 * onAction.
 */
package dev.obnofen.feature.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import dev.obnofen.core.designsystem.HandheldShellMetrics
import dev.obnofen.core.designsystem.rememberHandheldFocusRetryGuard
import dev.obnofen.feature.library.components.LibraryContent
import dev.obnofen.feature.library.components.LibraryDialogs
import dev.obnofen.feature.library.components.LibraryFooter
import dev.obnofen.feature.library.components.LibraryToolbarOverlay
import dev.obnofen.feature.library.components.LibraryTopBar
import dev.obnofen.feature.library.components.libraryColumnCount
import dev.obnofen.feature.library.components.libraryControllerShortcuts

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun LibraryScreen(
    state: LibraryUiState,
    onAction: (LibraryUiAction) -> Unit,
) {
    // These requesters are passed down to child composables, and the focus effect below picks one
    // of them as its target.
    val emptyImportFocusRequester = remember { FocusRequester() }
    val recoveryBackFocusRequester = remember { FocusRequester() }
    val noMatchesFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val inputModeManager = LocalInputModeManager.current
    val focusRetryGuard = rememberHandheldFocusRetryGuard()
    // A null value means no toolbar overlay is open.
    var toolbarOverlay by remember { mutableStateOf<LibraryToolbarOverlay?>(null) }

    // Keying on games.isEmpty() rather than the list itself restarts focus handling only when the
    // list switches between empty and non-empty.
    LaunchedEffect(state.loading, state.error, state.games.isEmpty(), state.totalCount) {
        val target = when {
            // While loading, and when games are shown, no focus move happens.
            state.loading -> null
            state.error != null -> recoveryBackFocusRequester
            // Empty games with totalCount 0 means the library has no games, so the import control
            // gets focus. Empty games with a totalCount such as 5 means the filter matched
            // nothing, so the top bar's no-matches control gets focus instead.
            state.games.isEmpty() && state.totalCount == 0 -> emptyImportFocusRequester
            state.games.isEmpty() -> noMatchesFocusRequester
            else -> null
        }
        target?.let { requester ->
            keyboardController?.hide()
            // Retry once per frame, up to 60 frames, until focus lands or the guard aborts.
            repeat(60) {
                // Waiting a frame gives the target composable a chance to be attached. An
                // unattached requester throws in requestFocus, which runCatching turns into false
                // so the loop tries again.
                withFrameNanos { }
                // If the guard says to abort for the current input mode, the effect ends without
                // moving focus.
                if (focusRetryGuard.shouldAbort(inputModeManager.inputMode)) {
                    return@LaunchedEffect
                }
                inputModeManager.requestInputMode(InputMode.Keyboard)
                val requested = runCatching { requester.requestFocus(); true }.getOrDefault(false)
                if (requested) {
                    return@LaunchedEffect
                }
            }
        }
    }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
    ) {
        // The column count is derived from both the available width and height.
        val columnCount = libraryColumnCount(screenWidth = maxWidth, screenHeight = maxHeight)
        // The shortcuts modifier is told whether an overlay is open.
        val dialogOpen = toolbarOverlay != null
        Column(
            modifier = Modifier
                .fillMaxSize()
                .testTag("obnofen-screen-library")
                .background(MaterialTheme.colorScheme.background)
                .libraryControllerShortcuts(
                    state = state,
                    overlayOpen = dialogOpen,
                    onOverlayRequested = { toolbarOverlay = it },
                    onAction = onAction,
                )
                .padding(horizontal = HandheldShellMetrics.horizontalInset),
        ) {
        LibraryTopBar(
            state = state,
            toolbarOverlay = toolbarOverlay,
            onToolbarOverlayChanged = { toolbarOverlay = it },
            noMatchesFocus = noMatchesFocusRequester,
            onAction = onAction,
        )
        // weight(1f) lets the content take the space left between the top bar and the footer.
        LibraryContent(
            state = state,
            columns = columnCount,
            onAction = onAction,
            importFocusRequester = emptyImportFocusRequester,
            recoveryBackFocusRequester = recoveryBackFocusRequester,
            onOpenGameOptions = { toolbarOverlay = LibraryToolbarOverlay.GAME_OPTIONS },
            modifier = Modifier.weight(1f),
        )
        LibraryFooter(
            state = state,
            onAction = onAction,
            onOverlayRequested = { toolbarOverlay = it },
        )
        }
    }

    // The dialogs sit outside BoxWithConstraints and depend only on state, not on toolbarOverlay.
    LibraryDialogs(
        state = state,
        onAction = onAction,
    )
}
