package dev.obnofen.feature.backup

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.obnofen.core.designsystem.HandheldButton

@Composable
internal fun BaiduOverview(
    uiState: BackupUiState,
    authorizationInFlight: Boolean,
    onAction: (BackupUiAction) -> Unit,
) {
    val state = uiState.settings.baiduConnection
    FocusableBackupPanel {
        StatusLine("公开 AppKey", if (state.appKeyPresent) "已配置" else "未配置")
        StatusLine(
            "应用审核",
            when (state.approval) {
                ApplicationApproval.UNKNOWN -> "未知"
                ApplicationApproval.PENDING -> "审核中 · 不可用"
                ApplicationApproval.APPROVED -> "已通过"
            },
        )
    }
    FocusableBackupPanel {
        StatusLine("服务端 broker", if (state.brokerConnected) "已连接" else "未接通")
        StatusLine(
            "百度账号",
            when (state.account) {
                BackupAccountState.NOT_CONNECTED -> "未连接"
                BackupAccountState.CONNECTED -> "已连接"
                BackupAccountState.REAUTHORIZATION_REQUIRED -> "需要重新授权"
            },
        )
        // While the browser authorization is pending, this line overrides the connect requirement
        // label so the user sees that the app is waiting for the browser to return.
        StatusLine("授权流程", if (authorizationInFlight) "等待浏览器授权返回" else state.connectRequirement.label())
    }
    FocusableBackupPanel {
        StatusLine(
            "配额",
            state.quota?.let { "已用 ${formatBackupBytes(it.usedBytes)} / ${formatBackupBytes(it.totalBytes)}" }
                ?: "未知 · 尚未获取",
        )
        StatusLine("归档传输能力", if (state.archiveTransferAvailable) "后端已报告可用" else "不可用")
    }
    // One button and one test tag cover both states. Its click sends Cancel while authorization is
    // in flight and Connect otherwise, so the label and the action must stay keyed to the same
    // flag.
    HandheldButton(
        if (authorizationInFlight) "取消授权" else "连接百度",
        {
            onAction(
                if (authorizationInFlight) BackupUiAction.CancelBaiduAuthorization
                else BackupUiAction.ConnectBaidu,
            )
        },
        Modifier.testTag("backup-baidu-action"),
        true,
        false,
    )
    FocusableBackupPanel {
        BackupBody(
            if (authorizationInFlight) {
                "请在系统浏览器完成百度授权，然后返回 winNS。授权码和 refresh token 只由服务端处理。"
            } else {
                "连接时只打开服务端签发的百度授权页；App 仅保存服务端下发的短期 access token。"
            },
        )
    }
}

@Composable
internal fun OssOverview(
    uiState: BackupUiState,
    onAction: (BackupUiAction) -> Unit,
) {
    // capabilities may be null. Then every readiness check below fails, so the upload and restore
    // buttons are disabled and the status reads "未知".
    val state = uiState.capabilities?.ossSave
    FocusableBackupPanel {
        StatusLine("连接状态", state?.readiness?.label() ?: "未知")
    }
    // Upload and restore share one condition. It needs READY readiness, a non-empty candidate list
    // and no operation already running.
    HandheldButton(
        state.ossButtonLabel("上传存档", upload = true),
        { onAction(BackupUiAction.OpenOssSaveUploadPicker) },
        Modifier.testTag("backup-upload-save"),
        state?.readiness == OssSaveReadiness.READY &&
            uiState.ossSaveCandidatesAvailable &&
            uiState.ossSaveCandidates.isNotEmpty() &&
            uiState.ossSaveOperationGameId == null,
        false,
    )
    HandheldButton(
        state.ossButtonLabel("恢复存档", upload = false),
        { onAction(BackupUiAction.OpenOssSaveRestorePicker) },
        Modifier.testTag("backup-restore-save"),
        state?.readiness == OssSaveReadiness.READY &&
            uiState.ossSaveCandidatesAvailable &&
            uiState.ossSaveCandidates.isNotEmpty() &&
            uiState.ossSaveOperationGameId == null,
        false,
    )

    uiState.ossSavePickerMode?.let { mode ->
        FocusableBackupPanel(Modifier.testTag("backup-oss-save-picker")) {
            BackupBody(
                when (mode) {
                    OssSavePickerMode.UPLOAD -> "选择要上传的存档"
                    OssSavePickerMode.RESTORE -> "选择要恢复的存档"
                },
            )
        }
        // Only one game can be processed at a time. While any game is busy, every game button is
        // gated off, and only the busy one shows the progress label.
        uiState.ossSaveCandidates.forEach { game ->
            val busy = uiState.ossSaveOperationGameId == game.gameId
            HandheldButton(
                if (busy) "${game.title} · 正在处理…" else game.title,
                {
                    when (mode) {
                        OssSavePickerMode.UPLOAD -> onAction(BackupUiAction.UploadOssSave(game.gameId))
                        OssSavePickerMode.RESTORE -> onAction(BackupUiAction.RestoreOssSave(game.gameId))
                    }
                },
                Modifier.testTag("backup-oss-${mode.name.lowercase()}-${game.gameId.value}"),
                state?.readiness == OssSaveReadiness.READY &&
                    uiState.ossSaveOperationGameId == null,
                false,
            )
        }
        // Closing the picker is blocked while an operation is still running.
        HandheldButton(
            "取消",
            { onAction(BackupUiAction.CloseOssSavePicker) },
            Modifier.testTag("backup-close-oss-picker"),
            uiState.ossSaveOperationGameId == null,
            false,
        )
    }
    FocusableBackupPanel {
        // A null or blank value hides the line. orEmpty only satisfies the String type.
        if (!state?.credentialSource.isNullOrBlank()) {
            StatusLine("凭据来源", state?.credentialSource.orEmpty())
        }
        if (!state?.lastCredentialsIssuedAt.isNullOrBlank()) {
            StatusLine("最近凭据签发", state?.lastCredentialsIssuedAt.orEmpty())
        }
    }
}
