/*
 * Result of inspecting Baidu archive access: a connection state, with an optional connected
 * archive and an optional issue.
 */
package com.caltania.winns.backup

import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BaiduConnectionState

internal data class BaiduArchiveAccessInspection(
    val connectionState: BaiduConnectionState,
    val connection: ConnectedBaiduArchive? = null,
    val issue: BackupIssue? = null,
)
