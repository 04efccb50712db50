/*
 * Shows a confirmation dialog for one game's upload with three choices: upload and then free the
 * local install, upload while keeping the local copy, or cancel. The nullable preview and the busy
 * flag decide which choices are enabled. While busy, every button and dismissal is off. A null
 * preview also turns off the keep option, and the move option additionally needs
 * preview.moveAvailable. The dialog only reports the choice through the three callbacks; the
 * caller does the upload and any deletion.
 */
package dev.obnofen.feature.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogColors
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus

/**
 * 让用户选择：上传并释放本机游戏本体，或仅备份并保留本机游戏。
 */
@Composable
fun ArchiveUploadDecisionDialog(
    gameTitle: String,
    preview: GameArchiveMovePreview?,
    busy: Boolean,
    onMove: () -> Unit,
    onKeep: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The requester is remembered so the same instance stays attached to the Cancel button across
    // recompositions, where RequestHandheldDialogFocus can target it.
    val safeActionFocus = remember { FocusRequester() }
    // Both a null preview (still being checked) and moveAvailable false give false, so the move
    // option stays off until a preview explicitly allows it.
    val moveAvailable = preview?.moveAvailable == true
    HandheldDialogFrame(
        title = "上传并释放本机",
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("backup-upload-decision-dialog"),
        dismissEnabled = !busy,
        maxWidth = 620.dp,
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = "《$gameTitle》完整上传并验证云端备份可恢复后，会删除本机已归档的游戏本体以释放空间；已验证的存档和配置保留。之后可从云盘恢复游戏。",
                    color = HandheldDialogColors.primaryText,
                    style = MaterialTheme.typography.bodyLarge,
                )
                if (moveAvailable) {
                    // The install path line appears only when the preview carries a sourceRoot; a
                    // null path just leaves it out.
                    preview?.sourceRoot?.let { source ->
                        Text(
                            text = "将释放的安装目录：$source",
                            color = HandheldDialogColors.primaryText,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Text(
                        text = "校验或释放失败时会明确提示，已上传不代表本机已释放。",
                        color = HandheldDialogColors.secondaryText,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // Shown whenever the move is unavailable. A null preview, or a preview whose
                    // reason is null, falls back to the "still checking install directory and save
                    // protection" text.
                    Text(
                        text = "当前无法安全释放：${preview?.reason ?: "正在检查安装目录与存档保护"}。“上传并释放本机”暂不可用。如需保留本机游戏，可单独选择“仅备份，保留本机”。",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        actions = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Enabled only when both conditions hold. For example, a preview with
                // moveAvailable true and busy false enables it, and flipping either one disables
                // it.
                HandheldButton(
                    text = "上传并释放本机",
                    onClick = onMove,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("backup-upload-move"),
                    enabled = !busy && moveAvailable,
                    primary = true,
                )
                // Keeping needs a preview but not moveAvailable, so it stays usable when freeing
                // space is blocked. A null preview disables it.
                HandheldButton(
                    text = "仅备份，保留本机",
                    onClick = onKeep,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("backup-upload-keep"),
                    enabled = !busy && preview != null,
                    primary = false,
                )
                // Cancel is disabled only while busy, the same condition as dismissEnabled, so an
                // operation in progress cannot be dismissed either way.
                HandheldButton(
                    text = "取消",
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(safeActionFocus),
                    enabled = !busy,
                    primary = false,
                )
                // The request is tied to !busy, the same condition that enables Cancel, so focus
                // is not sent to a disabled button.
                RequestHandheldDialogFocus(
                    // 默认焦点落在中性的“取消”按钮上，避免落到“释放本机”。
                    focusRequester = safeActionFocus,
                    enabled = !busy,
                )
            }
        },
    )
}
