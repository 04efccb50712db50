package dev.obnofen.feature.backup

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.obnofen.core.designsystem.HandheldButton

// Shows the winNS account state and offers sign-in, sign-out and re-authentication.
@Composable
fun WinnsAccountOverview(
    state: WinnsAccountUiState?,
    busy: Boolean,
    onAction: (BackupUiAction) -> Unit,
) {
    // A null state or an EXPIRED session counts as not signed in, so the main button offers
    // sign-in.
    val isSignedIn = state?.status == WinnsAccountStatus.SIGNED_IN
    FocusableBackupPanel(modifier = Modifier.testTag("backup-winns-account")) {
        val statusText = when (state?.status) {
            null -> "未知"
            WinnsAccountStatus.SIGNED_IN -> "已登录"
            WinnsAccountStatus.EXPIRED -> "会话已过期"
            WinnsAccountStatus.SIGNED_OUT -> "未登录"
        }
        StatusLine("winNS 账号", statusText)
        // Checks only that an expiry is present, so this line also shows for expired or signed-out
        // states that carry one.
        if (state?.expiresAtEpochMillis != null) {
            StatusLine("会话保存", "已加密保存 · 到期后需重新登录")
        }
        BackupBody("账号密码只发送到 winNS HTTPS 服务；App 不保存密码。")
    }
    HandheldButton(
        text = when {
            // Busy overrides the account label; the button is also disabled while busy or when
            // state is null.
            busy -> "正在处理…"
            isSignedIn -> "退出 winNS"
            else -> "登录 winNS"
        },
        onClick = { onAction(if (isSignedIn) BackupUiAction.LogoutWinns else BackupUiAction.RequestWinnsLogin) },
        modifier = Modifier.testTag("backup-winns-account-action"),
        enabled = !busy && state != null,
        primary = false,
    )
    // Re-authentication sends the same RequestWinnsLogin action as sign-in.
    if (isSignedIn) {
        HandheldButton(
            text = "重新验证身份",
            onClick = { onAction(BackupUiAction.RequestWinnsLogin) },
            modifier = Modifier.testTag("backup-winns-reauthenticate"),
            enabled = !busy,
            primary = false,
        )
        FocusableBackupPanel {
            BackupBody(
                text = "TV 当前显示英语原文与中文字幕；更高级翻译偏好会在后续版本提供。",
                muted = true,
            )
        }
    }
}
