package dev.obnofen.feature.backup

/**
 * 备份账号的连接状态。
 */
enum class BackupAccountState { NOT_CONNECTED, CONNECTED, REAUTHORIZATION_REQUIRED }
