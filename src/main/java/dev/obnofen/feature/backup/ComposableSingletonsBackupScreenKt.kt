/*
 * Provides one composable lambda that draws a full-width info strip, with the download location on
 * the left and a note on download features on the right. It takes no parameters, so all of its
 * text is fixed.
 */
package dev.obnofen.feature.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.obnofen.core.designsystem.SwitchColorTokens

internal object ComposableSingletonsBackupScreenKt {
    val backupScreenPathLambda: @Composable () -> Unit =
        {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and path sit in their own row so that SpaceBetween pushes this pair to
                // the start and the note to the end; without the inner row, all three texts would
                // spread evenly.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = "📁", fontSize = 12.sp)
                    Text(
                        text = "下载存储位置: /storage/emulated/0/Download/WinNS",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // This colour is the design-system neon blue at 85% alpha rather than a
                // MaterialTheme colour, so it does not follow theme changes.
                Text(
                    text = "多线程高速下载 · 支持断点续传",
                    style = MaterialTheme.typography.labelSmall,
                    color = SwitchColorTokens.neonBlue.copy(alpha = 0.85f),
                )
            }
        }
}
