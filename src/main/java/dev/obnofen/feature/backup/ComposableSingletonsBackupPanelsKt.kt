/*
 * Holds two composable lambdas, each showing one fixed BackupBody explanation inside a
 * ColumnScope; as object values they are created once and shared by every caller.
 */
package dev.obnofen.feature.backup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBackupPanelsKt {
    val backupBodyBaiduLambda: @Composable ColumnScope.() -> Unit =
        { BackupBody("百度网盘仅保存用户上传的游戏归档；winNS 云存档独立管理。AppKey 已配置不代表审核通过或已登录。") }

    val backupBodyNoReauthLambda: @Composable ColumnScope.() -> Unit =
        { BackupBody("解绑账号等敏感操作要求近期验证；无需先退出当前账号。") }
}
