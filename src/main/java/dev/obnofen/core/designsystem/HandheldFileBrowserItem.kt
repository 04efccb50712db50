/*
 * Renders one file cell of a lazy grid: a focusable surface that opens the file on click, with a
 * spinner menu of the file's actions anchored at its bottom end. menuKeyState holds the
 * relativePath of the cell whose menu is open, so the grid shows at most one open menu per
 * distinct path. The open and close actions both receive menuKeyState and menuReturnFocusState.
 * The cell at index 0 also carries firstFocusRequester.
 */
package dev.obnofen.core.designsystem

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag

/**
 * One instance serves every cell of a grid; invoke runs per cell and reads shared state from these
 * fields.
 */
class HandheldFileBrowserItem(
    private val items: List<HandheldFileItem>,
    private val menuReturnFocusState: MutableState<FocusRequester?>,
    private val menuKeyState: MutableState<String?>,
    private val firstFocusRequester: FocusRequester,
    private val onOpen: (HandheldFileItem) -> Unit,
    private val grid: Boolean,
    private val onFileAction: (HandheldFileItem, HandheldUtilityAction) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val file = items[index]
        // Keyed on file.relativePath so a cell reused for a different file gets a fresh requester.
        val focusRequester = remember(file.relativePath) { FocusRequester() }
        // False for an empty list or when every action is disabled, which removes the long-click
        // handler and keeps the menu closed.
        val hasActions = file.actions.any(HandheldUtilityAction::enabled)
        // HandheldFileItem is a data class, so an equal but new item instance reuses the
        // remembered action.
        val openMenu =
            remember(menuReturnFocusState, menuKeyState, file) {
                OpenMenuAction(file, menuReturnFocusState, menuKeyState)
            }
        // Keyed on this cell's focusRequester, so the close action is rebuilt whenever
        // relativePath changes.
        val closeMenu =
            remember(menuKeyState, menuReturnFocusState, focusRequester) {
                CloseMenuAction(focusRequester, menuKeyState, menuReturnFocusState)
            }
        Box {
            FocusedSurface(
                onClick = remember(onOpen, file) { FileOpenAction(onOpen, file) },
                treatment = HandheldFocusTreatment.ARTWORK,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .then(
                            if (index == 0) {
                                // Only the cell at index 0 carries this requester, so focusing it
                                // lands on the first item.
                                Modifier.focusRequester(firstFocusRequester)
                            } else {
                                Modifier
                            },
                        ).focusRequester(focusRequester)
                        .testTag("file-${file.relativePath}")
                        .onPreviewKeyEvent(
                            remember(hasActions, openMenu) {
                                MenuKeyListener(hasActions, openMenu)
                            },
                        ),
                onLongClick = openMenu.takeIf { hasActions },
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                HandheldFileSurfaceContent(
                    grid = grid,
                    file = file,
                    hasActions = hasActions,
                    openMenu = openMenu,
                )
            }
            Box(
                modifier =
                    Modifier
                        .align(Alignment.BottomEnd)
                        .width(handheldSpinnerAnchorWidth),
            ) {
                // For example, with menuKeyState holding "docs/a.txt", only the cell with that
                // path expands, and only if it has an enabled action.
                HandheldSpinnerMenu(
                    expanded = menuKeyState.value == file.relativePath && hasActions,
                    items =
                        file.actions.map { action ->
                            HandheldSpinnerItem(
                                key = action.id.toString(),
                                label = action.label,
                                enabled = action.enabled,
                            )
                        },
                    onDismiss = closeMenu,
                    onSelect =
                        remember(closeMenu, onFileAction, file) {
                            // Every action is listed, disabled ones included, each keyed by
                            // action.id as a string.
                            FileActionSelection(closeMenu, onFileAction, file)
                        },
                )
            }
        }
    }
}
