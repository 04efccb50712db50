package dev.obnofen.feature.backup

/**
 * 备份相关能力汇总。
 */
data class BackupCapabilities(
    val winnsAccount: WinnsAccountUiState = WinnsAccountUiState(),
    val baidu: BaiduConnectionState = BaiduConnectionState(),
    val ossSave: OssSaveConnectionState = OssSaveConnectionState(),
    val taskExecutorAvailable: Boolean = false,
)
