/*
 * Turns a key press on the catalog screen into a call to handleCatalogKeyEvent, together with the
 * currently focused target and the screen state captured at construction. Any focus move that call
 * asks for goes to requestFocus, using the same scope, grid state, focus coordinator, navigation
 * and state. Because the class is itself a (KeyEvent) -> Boolean, it can be passed wherever a
 * key-listener lambda is expected.
 */
package dev.obnofen.feature.gamecenter

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

import dev.obnofen.core.designsystem.HandheldFocusCoordinator

import kotlinx.coroutines.CoroutineScope

// Key handler of the catalog layout; focus moves are routed through requestFocus.
private class CatalogKeyHandler(
    private val state: GameCenterUiState,
    private val navigation: List<StoreNavigationItem>,
    private val selectedNavigationKey: String,
    private val layoutSpec: CatalogLayoutSpec,
    private val onAction: (GameCenterAction) -> Unit,
    private val focusedTargetState: MutableState<CatalogFocusTarget?>,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState,
    private val focusCoordinator: HandheldFocusCoordinator,
) : (KeyEvent) -> Boolean {
    /**
     * focusedTargetState.value is read on each event rather than once at construction, so a change
     * to that state between key presses is seen by the next press; handleCatalogKeyEvent's Boolean
     * is returned unchanged.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean = handleCatalogKeyEvent(
        event = keyEvent,
        state = state,
        focusedTarget = focusedTargetState.value,
        navigation = navigation,
        selectedNavigationKey = selectedNavigationKey,
        columns = layoutSpec.columns,
        onFocusTarget = { target ->
            requestFocus(
                scope = coroutineScope,
                focusedTargetState = focusedTargetState,
                gridState = gridState,
                focusCoordinator = focusCoordinator,
                navigation = navigation,
                state = state,
                target = target,
            )
        },
        onAction = onAction,
    )
}
