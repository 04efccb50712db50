package dev.obnofen.feature.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldButton

// This file shows part 3 of 7 of the BackupPanels file-level declarations. It holds the
// StatusLine row and the Baidu overview panel. The other parts hold the remaining members.
// Members used here but declared in other parts:
//   fun baiduApprovalContent(state: BaiduConnectionState?, scope: ColumnScope)
//   fun baiduAccountContent(state: BaiduConnectionState?, authorizationInFlight: Boolean, scope: ColumnScope)
//   fun baiduQuotaContent(state: BaiduConnectionState?, scope: ColumnScope)
//   fun baiduOverviewNoteContent(scope: ColumnScope)
//   fun onBaiduConnectClick(onAction: (BackupUiAction) -> Unit, authorizationInFlight: Boolean)
//   fun baiduAuthorizationHintContent(authorizationInFlight: Boolean, scope: ColumnScope)
//   fun buttonLabel(requirement: BaiduConnectRequirement): String

@Composable
private fun StatusLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // The label gets 38% and the value 62% of the row width after the 12dp gap.
        Text(label, Modifier.weight(0.38f), style = MaterialTheme.typography.bodyMedium)
        Text(value, Modifier.weight(0.62f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun BaiduOverview(state: BaiduConnectionState?, authorizationInFlight: Boolean, accountOperationInFlight: Boolean, onAction: (BackupUiAction) -> Unit) {
    // A null state means the capabilities have not been read yet, so only a note is shown and no
    // panels or buttons are composed.
    if (state == null) { BackupBody("连接能力尚未读取，未发起云请求。"); return }
    FocusableBackupPanel(Modifier.testTag("backup-baidu-approval")) {
        baiduApprovalContent(state = state, scope = this)
    }
    FocusableBackupPanel(Modifier.testTag("backup-baidu-account")) { baiduAccountContent(state = state, authorizationInFlight = authorizationInFlight, scope = this) }
    FocusableBackupPanel(Modifier.testTag("backup-baidu-quota")) { baiduQuotaContent(state = state, scope = this) }
    FocusableBackupPanel { baiduOverviewNoteContent(scope = this) }
    // The in-flight cancel label takes precedence over the connected label, and both take
    // precedence over the requirement-specific label.
    val label = if (authorizationInFlight) "取消本次授权" else if (state.account == BackupAccountState.CONNECTED) "百度账号已连接" else buttonLabel(state.connectRequirement)
    // While an authorization is in flight this button stays enabled so it can cancel it. Otherwise
    // it is enabled only when no account is connected and the requirement is READY. Any account
    // operation in flight disables it in every case.
    HandheldButton(label, { onBaiduConnectClick(onAction = onAction, authorizationInFlight = authorizationInFlight) }, Modifier.testTag("backup-connect-baidu"), !accountOperationInFlight && (authorizationInFlight || (state.account != BackupAccountState.CONNECTED && state.connectRequirement == BaiduConnectRequirement.READY)), false)
    if (authorizationInFlight) HandheldButton("检查授权结果", { onAction(BackupUiAction.ResumeBaiduAuthorization) }, Modifier.testTag("backup-check-baidu-authorization"), !accountOperationInFlight, false)
    // Unlinking is blocked while an authorization or another account operation is still running.
    if (state.account == BackupAccountState.CONNECTED) HandheldButton("解绑百度账号", { onAction(BackupUiAction.RequestBaiduUnlink) }, Modifier.testTag("backup-unlink-baidu"), !authorizationInFlight && !accountOperationInFlight, false)
    FocusableBackupPanel { baiduAuthorizationHintContent(authorizationInFlight = authorizationInFlight, scope = this) }
}
