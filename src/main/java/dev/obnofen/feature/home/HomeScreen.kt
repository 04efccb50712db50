/*
 * Renders the home screen and tracks which region holds focus, the game strip or the system rail,
 * in three remembered values that the children update through their focus callbacks. A preview key
 * handler on the main column sees back and metadata buttons before any focused child does. Focus
 * is placed once at start through the coordinator and requested again when the list of game ids
 * changes. The status bar label and the footer's primary action are both derived from that same
 * focus state.
 */
package dev.obnofen.feature.home

import android.view.KeyEvent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag

import dev.obnofen.core.designsystem.HandheldShellMetrics
import dev.obnofen.core.designsystem.RequestInitialHandheldFocus
import dev.obnofen.core.designsystem.rememberHandheldFocusCoordinator
import dev.obnofen.core.domain.ConfirmButtonPreference

// Controller-first shell: systems rail, game strip, controller-aware footer.
@Composable
fun HomeScreen(
    state: HomeUiState,
    showActionHints: Boolean,
    confirmButton: ConfirmButtonPreference,
    onAction: (HomeUiAction) -> Unit,
    backgroundImage: String = "",
    highContrast: Boolean = false,
) {
    val focusCoordinator = rememberHandheldFocusCoordinator()
    // Null until a child in either region reports focus; the games-changed effect reads that null
    // as "the user has not moved yet".
    var focusedPrimaryAction by remember { mutableStateOf<HomeUiAction?>(null) }
    // True after the strip reports focus and false after the rail does; it drives the strip title,
    // the status label and the back-key branch.
    var softwareShelfFocused by remember { mutableStateOf(false) }
    var focusedSystemLabel by remember { mutableStateOf<String?>(null) }
    // Recomputed only when the first game's id changes. It prefers the first game, then
    // focusedGameId, then the shelf's all-games entry when the list is empty.
    val initialFocus = remember(state.games.firstOrNull()?.id) {
        state.games.firstOrNull()?.id?.let(HomeFocusIds::game)
            ?: state.focusedGameId?.let(HomeFocusIds::game)
            ?: HomeFocusIds.shelfAllGames
    }
    RequestInitialHandheldFocus(
        focusId = initialFocus,
        coordinator = focusCoordinator,
    )
    // Runs on first composition and on every change to the id list, but only while nothing has
    // taken focus yet. Unlike the initial target, it prefers focusedGameId over the first game.
    LaunchedEffect(state.games.map { it.id }) {
        if (state.games.isNotEmpty() && !softwareShelfFocused && focusedPrimaryAction == null) {
            focusCoordinator.requestFocus(
                state.focusedGameId
                    ?.let(HomeFocusIds::game)
                    ?: HomeFocusIds.game(state.games.first().id),
            )
        }
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        HomeBackdrop(image = backgroundImage, highContrast = highContrast)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .testTag("obnofen-screen-home")
                .onPreviewKeyEvent { event ->
                    val native = event.nativeKeyEvent.keyCode
                    // Checks both Compose keys and native Android key codes, so a match on either
                    // one counts as back.
                    val isBack = event.key == Key.ButtonB ||
                        event.key == Key.Back ||
                        event.key == Key.Escape ||
                        native == KeyEvent.KEYCODE_BUTTON_B ||
                        native == KeyEvent.KEYCODE_BACK
                    if (isBack) {
                        // Returns true on both key down and key up, so back never reaches later
                        // handlers. On the rail, key up moves focus to the focused game, or to
                        // allGames if there is none; on the shelf the key is swallowed.
                        if (event.type == KeyEventType.KeyUp && !softwareShelfFocused) {
                            focusCoordinator.requestFocus(
                                state.focusedGameId?.let(HomeFocusIds::game) ?: HomeFocusIds.allGames,
                            )
                        }
                        true
                    } else {
                        // The focused game tile's id. If the strip holds focus on a non-game
                        // entry, it falls back to focusedGameId; on the rail with a non-game
                        // action it is null.
                        val metadataTarget = (focusedPrimaryAction as? HomeUiAction.GameSelected)?.id
                            ?: if (softwareShelfFocused) state.focusedGameId else null
                        val isMetadata = event.key == Key.ButtonX ||
                            event.key == Key.ButtonStart ||
                            event.key == Key.Plus ||
                            event.key == Key.Equals ||
                            event.key == Key.Menu ||
                            event.key == Key.X ||
                            native == KeyEvent.KEYCODE_BUTTON_X
                        // With no target or a non-metadata key, this returns false and the event
                        // passes on. Otherwise both key down and key up are consumed, and options
                        // open only on key up.
                        metadataTarget?.takeIf { isMetadata }?.let { gameId ->
                            if (event.type == KeyEventType.KeyUp) {
                                onAction(HomeUiAction.GameOptionsRequested(gameId))
                            }
                            true
                        } ?: false
                    }
                }
                .padding(
                    horizontal = HandheldShellMetrics.horizontalInset,
                    vertical = HandheldShellMetrics.verticalInset,
                ),
        ) {
            HomeStatusBar(
                focusedActionName = focusedSystemLabel.takeIf { !softwareShelfFocused },
                onAvatarClick = { onAction(HomeUiAction.AccountRequested) },
            )
            // weight(1f) gives the strip the height left over after the status bar, rail and
            // footer. Its focus callback clears the rail label.
            HomeGameStrip(
                state = state,
                focusCoordinator = focusCoordinator,
                showTitle = softwareShelfFocused,
                modifier = Modifier.weight(1f),
                focusedAction = focusedPrimaryAction,
                onAction = onAction,
                onFocusedActionChanged = { action -> softwareShelfFocused = true; focusedPrimaryAction = action; focusedSystemLabel = null },
            )
            HomeSystemRail(
                focusCoordinator = focusCoordinator,
                onAction = onAction,
                onFocusedActionChanged = { action -> softwareShelfFocused = false; focusedPrimaryAction = action },
                onFocusedLabelChanged = { label -> focusedSystemLabel = label },
            )
            // Falls back to GameSelected for focusedGameId, then to AllGamesRequested when no game
            // id is known.
            HomeFooter(
                controllerCount = state.controllerCount,
                showActionHint = showActionHints,
                primaryAction = focusedPrimaryAction ?: state.focusedGameId?.let(HomeUiAction::GameSelected) ?: HomeUiAction.AllGamesRequested,
                confirmButton = confirmButton,
                onAction = onAction,
            )
        }
    }
}
