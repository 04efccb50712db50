/*
 * Renders the library screen's footer: an optional error banner stacked above a full-width
 * handheld action bar, with a controller mark pinned to its bottom-left corner. The public
 * composable draws the layout, and the private helper turns the current LibraryUiState into the
 * ordered list of bar commands. Clicks are not handled here; they are passed up through onAction
 * for state changes or through onOverlayRequested for toolbar overlays. The command list is
 * rebuilt from state on every recomposition, so focus or filter changes are reflected without
 * stored state.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.obnofen.core.designsystem.HandheldActionBar
import dev.obnofen.core.designsystem.HandheldActionCommand
import dev.obnofen.core.designsystem.HandheldActionHint
import dev.obnofen.core.domain.LibrarySection
import dev.obnofen.feature.library.LibraryUiAction
import dev.obnofen.feature.library.LibraryUiState
import dev.obnofen.feature.library.R

/**
 * 底部按钮提示栏：始终包含"返回"，并按当前状态动态追加"打开/选项/编辑分组"等命令。
 * 上方（仅有错误时）展示一条带"忽略"命令的错误消息条。
 */
@Composable
fun LibraryFooter(
    state: LibraryUiState,
    onAction: (LibraryUiAction) -> Unit,
    onOverlayRequested: (LibraryToolbarOverlay) -> Unit,
) {
    // The banner is keyed on operationError, while the command list checks the separate error
    // field, so each can appear without the other.
    Column(Modifier.fillMaxWidth()) {
        // 操作错误以紧凑的单行文本显示，并附带忽略按钮。
        state.operationError?.let { error ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.error.copy(alpha = 0.12f))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the message whatever width the dismiss button leaves, so a long
                // message is cut to one ellipsized line instead of pushing the button off the row.
                Text(
                    text = error,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The "B" label matches the handheld button hint style used by the action bar
                // below.
                LibraryToolButton(
                    label = "B",
                    contentDescription = stringResource(R.string.library_dismiss),
                    onClick = { onAction(LibraryUiAction.ErrorDismissed) },
                )
            }
        }
        // 动作条横跨整个页面宽度，左下角叠加手柄标识。
        Box(Modifier.fillMaxWidth()) {
            // The bar draws the commands in list order, so Back always comes first.
            HandheldActionBar(
                actions = libraryActionCommands(state = state, onAction = onAction, onOverlayRequested = onOverlayRequested),
                modifier = Modifier.fillMaxWidth(),
            )
            // 手柄标识固定在左下角。
            LibraryControllerMark(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(bottom = 15.dp)
                    .size(width = 30.dp, height = 17.dp),
            )
        }
    }
}

/** 根据库的当前状态推导页脚命令（错误横幅在它们自己的行中自行呈现其“忽略”提示）。 */
@Composable
private fun libraryActionCommands(
    state: LibraryUiState,
    onAction: (LibraryUiAction) -> Unit,
    onOverlayRequested: (LibraryToolbarOverlay) -> Unit,
): List<HandheldActionCommand> {
    // Copying the id into a local val lets Kotlin smart-cast it to non-null inside the let block,
    // so the Open lambda can use it directly.
    val focusedGameId = state.focusedGameId
    val back = HandheldActionCommand(
        hint = HandheldActionHint("B", stringResource(R.string.library_back)),
        testTag = "obnofen-action-library-footer-back",
        onClick = { onAction(LibraryUiAction.Back) },
    )
    // Branch order matters: the first condition that matches wins, so a state that has an error
    // and also an empty library still gets no contextual commands.
    val contextual = when {
        // 出错时只保留返回命令；空库与筛选后无结果在下方区分。
        state.error != null -> emptyList()
        // Both counts must be zero here. For example, totalCount 0 with no games means nothing has
        // been imported yet, so the only offer is the import action.
        state.totalCount == 0 && state.games.isEmpty() -> listOf(
            HandheldActionCommand(
                hint = HandheldActionHint("A", stringResource(R.string.library_import_software)),
                testTag = "obnofen-action-library-footer-import",
                onClick = { onAction(LibraryUiAction.ImportRequested) },
            ),
        )
        // This branch is reached only when totalCount is non-zero, for example totalCount 5 with
        // games empty. Filters or search hide every game, so the footer offers ways to change
        // them.
        state.games.isEmpty() -> listOf(
            HandheldActionCommand(
                hint = HandheldActionHint("Y", stringResource(R.string.library_search)),
                testTag = "obnofen-action-library-footer-search",
                onClick = { onOverlayRequested(LibraryToolbarOverlay.SEARCH) },
            ),
            HandheldActionCommand(
                hint = HandheldActionHint("R", stringResource(R.string.library_adjust_filters)),
                testTag = "obnofen-action-library-footer-filters",
                onClick = { onOverlayRequested(LibraryToolbarOverlay.SORT_FILTER) },
            ),
        )
        else -> buildList {
            // Edit group is added before the focus-dependent commands, so in a group section with
            // a focused game the bar reads Back, Edit group, Options, Open.
            if (state.section is LibrarySection.Group) add(
                HandheldActionCommand(
                    hint = HandheldActionHint("ZR", stringResource(R.string.library_edit_group)),
                    testTag = "obnofen-action-library-footer-edit-group",
                    onClick = { onOverlayRequested(LibraryToolbarOverlay.GROUP_OPTIONS) },
                ),
            )
            // Options and Open appear only while a game has focus. Open passes the id captured
            // when the list was built.
            focusedGameId?.let {
                // The "A" hint is used by both Import and Open, but they come from exclusive
                // branches and never appear together.
                add(
                    HandheldActionCommand(
                        hint = HandheldActionHint("X", stringResource(R.string.library_options)),
                        testTag = "obnofen-action-library-footer-options",
                        onClick = { onOverlayRequested(LibraryToolbarOverlay.GAME_OPTIONS) },
                    ),
                )
                add(
                    HandheldActionCommand(
                        hint = HandheldActionHint("A", stringResource(R.string.library_open)),
                        testTag = "obnofen-action-library-footer-open",
                        onClick = {
                            onAction(LibraryUiAction.GameSelected(focusedGameId))
                        },
                    ),
                )
            }
        }
    }
    // With no focused game outside a group section, this gives the list of Back alone.
    return listOf(back) + contextual
}
