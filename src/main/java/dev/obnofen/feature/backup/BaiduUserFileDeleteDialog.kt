/*
 * Shows a confirmation dialog for deleting one BaiduUserFileItem. The title, message and confirm
 * label are built from the item and the busy flag. Both callbacks are passed straight through to
 * HandheldConfirmationDialog.
 */
package dev.obnofen.feature.backup

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.designsystem.HandheldConfirmationDialog

/**
 * Holds no state of its own: the caller owns busy and decides what onConfirm does, and cancelling
 * maps to onDismiss.
 */
@Composable
fun BaiduUserFileDeleteDialog(
    file: BaiduUserFileItem,
    busy: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    HandheldConfirmationDialog(
        title = if (file.isDirectory) {
            "\u5220\u9664\u7f51\u76d8\u6587\u4ef6\u5939"
        } else {
            "\u5220\u9664\u7f51\u76d8\u6587\u4ef6"
        },
        message = buildString {
            // The message opens with the file name and the path relative to a fixed prefix, then a
            // blank line before the explanation.
            append("\u540d\u79f0\uff1a${file.fileName}\n")
            append(
                "\u7f51\u76d8\u8def\u5f84\uff1a" +
                    "\u6211\u7684\u5e94\u7528\u6570\u636e / WinNS / ${file.relativePath}\n\n"
            )
            // Directories get a different explanatory sentence than files, matching the title
            // chosen above.
            if (file.isDirectory) {
                append(
                    "\u5c06\u4ece\u767e\u5ea6\u7f51\u76d8\u5220\u9664\u6b64\u6587\u4ef6\u5939" +
                        "\u4ee5\u53ca\u5176\u4e2d\u7684\u5168\u90e8\u6587\u4ef6\u548c\u5b50\u6587\u4ef6\u5939\u3002"
                )
            } else {
                append("\u5c06\u4ece\u767e\u5ea6\u7f51\u76d8\u5220\u9664\u6b64\u6587\u4ef6\u3002")
            }
            // This sentence is appended in both cases with no separator between it and the one
            // before. The test tags let UI tests find the dialog and its buttons.
            append(
                "\u672c\u673a\u5df2\u4e0b\u8f7d\u6216\u5df2\u5b89\u88c5\u7684\u6587\u4ef6\u4e0d\u53d7\u5f71\u54cd\u3002"
            )
        },
        confirmText = if (busy) {
            "\u6b63\u5728\u5220\u9664\u2026"
        } else {
            "\u786e\u8ba4\u5220\u9664"
        },
        onConfirm = onConfirm,
        onDismiss = onCancel,
        modifier = Modifier.testTag("backup-baidu-delete-dialog"),
        dismissLabel = "\u53d6\u6d88",
        dismissModifier = Modifier.testTag("backup-baidu-delete-cancel"),
        confirmModifier = Modifier.testTag("backup-baidu-delete-confirm"),
        busy = busy,
        maxWidth = 600.dp,
        maxHeight = 520.dp
    )
}
