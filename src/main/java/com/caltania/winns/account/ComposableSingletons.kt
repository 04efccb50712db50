/*
 * Holds one composable lambda that draws the sign-in benefits row: a sparkle emoji beside a
 * hard-coded Chinese sentence listing what an account unlocks. It takes no inputs, so any dialog
 * can place the same shared lambda.
 */
package com.caltania.winns.account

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
import dev.obnofen.core.designsystem.HandheldDialogColors

@Suppress("ktlint:standard:annotation", "ktlint:standard:function-naming")
object ComposableSingletonsWinnsAccountDialog {
    /**
     * Stored as a val, so every read returns the same lambda instance; the row centers both texts
     * vertically, 10dp apart.
     */
    internal val signInBenefits: @Composable () -> Unit = { ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "✨",
                fontSize = 20.sp,
            )
            // Fills the remaining row width and wraps, with a fixed 18sp line height keeping
            // multi-line spacing steady.
            Text(
                text = "登录 winNS 官方账号以开启跨设备游戏云存档、百度网盘归档迁移与一键社区配置同步。",
                color = HandheldDialogColors.primaryText,
                lineHeight = 18.sp,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
