/*
 * Shows a modal dialog that asks how a game should be removed, using a selectable list of
 * GameDeleteMode options plus cancel and confirm buttons. The chosen mode is local state that
 * starts at REMOVE_FROM_LIBRARY and is passed to onConfirm when the user confirms. The caller owns
 * isDeleting and the actual dismissal. While isDeleting is true, dismissal, both buttons and the
 * option rows are disabled, and the initial focus request is switched off.
 */
package dev.obnofen.feature.gamedetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.HandheldListRow
import dev.obnofen.core.designsystem.HandheldSelectionMark
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus

@Composable
internal fun DeleteGameDialog(
    gameTitle: String,
    isDeleting: Boolean,
    onConfirm: (GameDeleteMode) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Held with remember, so the choice survives recompositions, such as when isDeleting flips,
    // but resets to REMOVE_FROM_LIBRARY whenever the dialog leaves and re-enters composition.
    var mode by remember { mutableStateOf(GameDeleteMode.REMOVE_FROM_LIBRARY) }
    // Remembered so the cancel button and RequestHandheldDialogFocus share the same requester
    // across recompositions.
    val cancelFocusRequester = remember { FocusRequester() }
    HandheldDialogFrame(
        title = "管理游戏",
        onDismissRequest = onDismissRequest,
        dismissEnabled = !isDeleting,
        minWidth = 320.dp,
        maxWidth = 480.dp,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel carries the focus requester, so initial focus lands on the
                // non-destructive action rather than on confirm. weight(1f) splits the row evenly
                // with the confirm button.
                HandheldButton(
                    text = "取消",
                    onClick = onDismissRequest,
                    enabled = !isDeleting,
                    primary = false,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(cancelFocusRequester)
                        .testTag("game-delete-cancel"),
                )
                // isDeleting is checked first, so the busy label replaces either mode label while
                // the operation runs. Any mode other than REMOVE_FROM_LIBRARY gets the migration
                // label. onConfirm reads mode at click time, so it receives whichever row was
                // selected last.
                HandheldButton(
                    text = if (isDeleting) {
                        "处理中…"
                    } else if (mode == GameDeleteMode.REMOVE_FROM_LIBRARY) {
                        "移除条目"
                    } else {
                        "创建迁移任务"
                    },
                    onClick = { onConfirm(mode) },
                    enabled = !isDeleting,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("game-delete-confirm"),
                )
            }
            RequestHandheldDialogFocus(cancelFocusRequester, enabled = !isDeleting)
        },
    ) {
        // Vertical scrolling keeps the long migration description reachable when the dialog is
        // height-limited.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(gameTitle, style = MaterialTheme.typography.titleMedium)
            // Each Triple pairs a mode with its title and description, and destructuring in
            // forEach builds one row per entry. The row's testTag uses the enum name, for example
            // game-delete-mode-MIGRATE_TO_CLOUD.
            listOf(
                Triple(
                    GameDeleteMode.REMOVE_FROM_LIBRARY,
                    "仅从列表移除",
                    "保留游戏文件和存档，可重新导入。",
                ),
                Triple(
                    GameDeleteMode.MIGRATE_TO_CLOUD,
                    "迁移到云盘",
                    "检查存档保护与游戏目录；云端完整校验通过后才释放本体，进度在云盘与备份中查看。",
                ),
            ).forEach { (item, title, description) ->
                HandheldListRow(
                    onClick = { mode = item },
                    modifier = Modifier.testTag("game-delete-mode-${item.name}"),
                    enabled = !isDeleting,
                    selected = mode == item,
                ) {
                    // weight(1f) gives the text all remaining width, which pushes the selection
                    // mark to the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(title, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            description,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The mark and the row's selected flag compare against the same mode value, so
                    // they always agree.
                    HandheldSelectionMark(selected = mode == item)
                }
            }
            // Fixed note shown under the options, stating that deleting the game directory
            // directly is not offered here.
            Text(
                "直接删除游戏目录暂未开放，避免误删共享目录或存档。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
