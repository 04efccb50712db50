/*
 * Holds three fixed Compose content lambdas for the handheld game import dialog: a hint row under
 * the import options, a loading row shown during the cloud config lookup, and a notice for when
 * none is found. None of them capture outside values, so each instance is built once and can be
 * passed as a slot as-is. All text uses HandheldDialogColors.secondaryText at small sizes.
 */
package dev.obnofen.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared, capture-free content lambdas of the handheld game import dialog.
 */
internal object HandheldGameImportDialogSingletons {

    // Hint row shown below the import options
    internal val importHint: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(
                horizontal = 10.dp,
                vertical = 6.dp
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Leading icon glyph; the 6dp end padding separates it from the message, and 12sp
            // makes it slightly larger than the 10sp text.
            Text(
                text = "\uD83D\uDCA1",
                modifier = Modifier.padding(end = 6.dp),
                fontSize = 12.sp
            )
            // Tells the user that importing creates a dedicated container with its own Wine prefix
            // and runtime libraries, so games don't clash.
            Text(
                text = "导入后将为您新建专属独立容器，配置独立的 Wine 前缀与运行库，杜绝多游戏运行库冲突。",
                color = HandheldDialogColors.secondaryText,
                fontSize = 10.sp
            )
        }
    }

    // Loading row shown while the cloud config lookup is running
    internal val cloudConfigSearching: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Spinner is fixed at 14dp so it sits inline with the 11sp label.
            HandheldLoadingIndicator(modifier = Modifier.size(14.dp))
            // Explicit 8dp gap, because Arrangement.Start adds no spacing between children.
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "正在云端检索该游戏的社区专属容器配置...",
                color = HandheldDialogColors.secondaryText,
                fontSize = 11.sp
            )
        }
    }

    // Fallback notice when no cloud config was found
    internal val standardPresetNotice: @Composable () -> Unit = {
        Text(
            text = "未找到专属云端配置，将为您应用标准高通骁龙 3D 优化预设 (Turnip + DXVK 2.4.1 + Box64 性能模式)。",
            modifier = Modifier.padding(10.dp),
            color = HandheldDialogColors.secondaryText,
            fontSize = 11.sp
        )
    }
}
