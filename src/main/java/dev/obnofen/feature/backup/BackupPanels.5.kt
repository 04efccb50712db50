package dev.obnofen.feature.backup

import androidx.compose.runtime.Composable
import dev.obnofen.core.backup.task.TransferWaitReason
import java.util.Locale

@Composable
private fun OssOverviewPane(state: OssSaveConnectionState?) {
    StatusLine(
        "阿里云 OSS",
        when (state?.readiness) {
            null -> "未知"
            OssSaveReadiness.WINNS_LOGIN_REQUIRED -> "等待 winNS 登录"
            OssSaveReadiness.SERVER_UNAVAILABLE -> "服务状态暂不可读"
            OssSaveReadiness.PROTOCOL_UNSUPPORTED -> "服务协议不兼容"
            OssSaveReadiness.OSS_NOT_CONFIGURED -> "服务端尚未配置"
            OssSaveReadiness.OSS_DISABLED -> "服务端已关闭"
            OssSaveReadiness.BACKEND_OPERATION_DISABLED -> "上传或下载未开放"
            // The backend itself is enabled; the remaining blockers are reported on the transfer line.
            OssSaveReadiness.PROFILE_STATUS_UNAVAILABLE,
            OssSaveReadiness.NO_VERIFIED_PROFILE,
            OssSaveReadiness.LOCAL_EXECUTOR_UNAVAILABLE,
            OssSaveReadiness.READY -> "服务端已启用"
        },
    )
    StatusLine(
        "存档位置",
        state?.verifiedProfileCount?.let { count ->
            if (count == 0) "没有已验证且完整可解析的规则" else "$count 款本机游戏可用"
        } ?: "尚未确认",
    )
    // The quota line is left out when the quota is unknown.
    state?.quota?.let {
        StatusLine("云存档配额", "已用 ${formatBackupBytes(it.usedBytes)} / ${formatBackupBytes(it.totalBytes)}")
    }
    // This line gives the full readiness label, including the four states the summary above folds
    // into "enabled".
    StatusLine("存档传输能力", state?.readiness?.let { label(it) } ?: "未知")
    BackupBody("仅同步游戏进度快照，不上传整个 Wine prefix，不与百度游戏归档混用。未知存档路径不会当成“没有存档”。")
}

@Composable
private fun GamePickerBody(mode: OssSavePickerMode) {
    BackupBody(if (mode == OssSavePickerMode.UPLOAD) "选择要上传存档的游戏" else "选择要恢复存档的游戏")
}

private fun requestAction(
    onAction: (BackupUiAction) -> Unit,
    mode: OssSavePickerMode,
    game: OssSaveGameUi,
) {
    onAction(
        if (mode == OssSavePickerMode.UPLOAD) BackupUiAction.UploadOssSave(game.gameId)
        else BackupUiAction.RestoreOssSave(game.gameId)
    )
}

@Composable
private fun ExplanationPanel(state: OssSaveConnectionState?) {
    BackupBody(ossExplanation(state))
}

/**
 * This when has no else, so a new readiness constant fails to compile until it gets a label here.
 */
fun label(readiness: OssSaveReadiness): String = when (readiness) {
    OssSaveReadiness.READY -> "可用"
    OssSaveReadiness.LOCAL_EXECUTOR_UNAVAILABLE -> "端侧安全执行门禁尚未齐全"
    OssSaveReadiness.OSS_NOT_CONFIGURED -> "生产 OSS 尚未配置"
    OssSaveReadiness.OSS_DISABLED -> "生产 OSS 当前已关闭"
    OssSaveReadiness.BACKEND_OPERATION_DISABLED -> "服务端未同时开放上传与下载"
    OssSaveReadiness.PROFILE_STATUS_UNAVAILABLE -> "无法确认本机游戏的存档规则"
    OssSaveReadiness.NO_VERIFIED_PROFILE -> "当前本机游戏没有可执行的已验证存档规则"
    OssSaveReadiness.WINNS_LOGIN_REQUIRED -> "请先登录 winNS"
    OssSaveReadiness.SERVER_UNAVAILABLE -> "无法读取真实服务状态"
    OssSaveReadiness.PROTOCOL_UNSUPPORTED -> "当前 App 不支持服务端协议"
}

private fun ossButtonLabel(
    state: OssSaveConnectionState?,
    action: String,
    upload: Boolean,
): String {
    // Readiness is checked before the backend flags, so any non-READY state shows its readiness
    // label. Restore needs both download and export (the restore manifest), while upload needs
    // only upload.
    val detail = when {
        state == null -> "状态未知"
        state.readiness != OssSaveReadiness.READY -> label(state.readiness)
        upload && !state.backendUploadAvailable -> "服务端未开放上传"
        !upload && !state.backendDownloadAvailable -> "服务端未开放下载"
        !upload && !state.backendExportAvailable -> "服务端未开放恢复清单"
        else -> "选择游戏"
    }
    return "$action · $detail"
}

/**
 * A null state, WINNS_LOGIN_REQUIRED, SERVER_UNAVAILABLE, PROTOCOL_UNSUPPORTED and
 * BACKEND_OPERATION_DISABLED all share the generic else text.
 */
private fun ossExplanation(state: OssSaveConnectionState?): String = when (state?.readiness) {
    OssSaveReadiness.READY ->
        "只使用服务端签发的短期、精确对象授权；APK 中不保存阿里云长期密钥。"

    OssSaveReadiness.OSS_DISABLED ->
        "服务端明确关闭了 OSS；本机存档保持原样，不会尝试传输。"

    OssSaveReadiness.OSS_NOT_CONFIGURED ->
        "服务端明确报告 OSS 未配置，因此不会申请上传或下载凭据，也不会把离线代码测试当作云存档已上线。"

    OssSaveReadiness.PROFILE_STATUS_UNAVAILABLE ->
        "无法可靠读取游戏、容器或存档规则时，上传与恢复保持关闭。"

    OssSaveReadiness.NO_VERIFIED_PROFILE ->
        "云存档只接受与本机容器精确匹配、全部路径均可安全解析的服务端已验证规则。"

    OssSaveReadiness.LOCAL_EXECUTOR_UNAVAILABLE ->
        "服务端能力与存档规则已满足；仍需接通游戏静止证明和完整恢复清单后才允许改写本地存档。"

    else ->
        "状态来自当前登录会话下的真实 SaveVault capability；未满足条件时不会显示虚构的云端存档。"
}

private fun backupTaskControlAction(
    onAction: (BackupUiAction) -> Unit,
    task: BackupTaskUiState,
    action: BackupTaskAction,
) {
    onAction(BackupUiAction.ControlTask(task.task.taskId, action))
}

private fun backupTaskPickerAction(
    onAction: (BackupUiAction) -> Unit,
    task: BackupTaskUiState,
    title: String,
) {
    onAction(BackupUiAction.OpenContainerPickerForTask(task.task.taskId, title))
}

private fun backupTaskLaunchAction(
    onAction: (BackupUiAction) -> Unit,
    task: BackupTaskUiState,
) {
    onAction(BackupUiAction.LaunchGame(task.task.gameId))
}

private fun backupTaskDeleteAction(
    onDelete: (() -> Unit)?,
    onAction: (BackupUiAction) -> Unit,
    task: BackupTaskUiState,
) {
    // invoke() returns Unit, which is never null, so DeleteTask is sent only when onDelete is
    // null. A supplied onDelete replaces the default action entirely.
    onDelete?.invoke() ?: onAction(BackupUiAction.DeleteTask(task.task.taskId))
}

/**
 * Binary units with Locale.ROOT keep '.' as the decimal separator in every locale, e.g. 1536 ->
 * "1.5 KiB" and 1_610_612_736 -> "1.50 GiB". Negative values fall into the "B" branch.
 */
fun formatBackupBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1_048_576 -> String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0)
    bytes < 1_073_741_824 -> String.format(Locale.ROOT, "%.1f MiB", bytes / 1_048_576.0)
    else -> String.format(Locale.ROOT, "%.2f GiB", bytes / 1_073_741_824.0)
}

private fun label(waitReason: TransferWaitReason): String = when (waitReason) {
    TransferWaitReason.NETWORK -> "网络"
    TransferWaitReason.SPACE -> "可用空间"
    TransferWaitReason.AUTHORIZATION -> "授权"
    TransferWaitReason.GAME_EXIT -> "游戏退出"
    TransferWaitReason.PROVIDER_RATE_LIMIT -> "服务限流"
    TransferWaitReason.USER_CONFIRMATION -> "用户确认"
}
