/*
 * Supplies the local game picker's empty state: a medium title saying this device has no
 * uploadable game, then a BackupBody hint to go back and refresh or add a launchable game.
 */
package dev.obnofen.feature.backup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLocalGameArchivePickerKt {
    val emptyLocalGameLambda: @Composable ColumnScope.() -> Unit =
        {
            Text("本机暂无可上传游戏", style = MaterialTheme.typography.titleMedium)
            BackupBody("没有伪造空资料库；请返回并刷新，或先在游戏库中添加可启动的游戏。")
        }
}
