package com.caltania.winns.backup

import com.caltania.winns.backup.archive.GameArchiveMoveInspection
import com.caltania.winns.backup.archive.GameArchiveTaskPreparationResult
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.backup.BackupArchiveActionResult
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupServices
import dev.obnofen.feature.backup.GameArchiveMovePreview

class WinNsBackupServices : BackupServices {

    override suspend fun requestGameArchiveUploadKeep(gameId: GameId): BackupArchiveActionResult {
        val preparation = prepareGameArchiveUploadTask(gameId)
        if (preparation is GameArchiveTaskPreparationResult.Prepared) {
            val bundle = currentScopeBundleForCache()
            val release = bundle?.localRelease
            // A task that already holds move authorization must not also be scheduled as a
            // keep-upload, so the request is rejected instead.
            if (bundle != null && release != null && release.hasMoveAuthorization(preparation.taskId)) {
                return BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
            }
        }
        return schedule(preparation)
    }

    override suspend fun readGameArchiveMovePreview(gameId: GameId): GameArchiveMovePreview {
        val bundle = currentScopeBundleForCache() ?: return GameArchiveMovePreview(null, false, "云盘账号尚未安全绑定")
        // Preview is offered only when the local game resolves to exactly one upload target.
        val target = exactUploadTarget(gameId) ?: return GameArchiveMovePreview(null, false, "无法唯一确认本机游戏")
        return when (val inspection = bundle.localRelease.inspect(gameId, target.id)) {
            is GameArchiveMoveInspection.Eligible -> GameArchiveMovePreview(inspection.root.toString(), true)
            is GameArchiveMoveInspection.Ineligible -> GameArchiveMovePreview(null, false, inspection.reason)
        }
    }

    private suspend fun requestGameArchiveMoveLocked(gameId: GameId): BackupArchiveActionResult {
        // Membership is checked before account access, so its issue takes precedence.
        membershipIssue()?.let { return BackupArchiveActionResult.Rejected(it) }
        // Require a configured Baidu app key before inspecting access.
        val access = inspectBaiduArchiveAccess("YOUR_BAIDU_APP_KEY".isNotBlank())
        val connected = access.connection
            ?: return BackupArchiveActionResult.Rejected(access.issue ?: BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED)
        val bundle = connected.bundle
        val target = exactUploadTarget(gameId)
            ?: return BackupArchiveActionResult.Rejected(BackupIssue.LOCAL_GAME_NOT_AVAILABLE)
        // Only an Eligible inspection proceeds; it is captured here so authorizeMove receives the
        // same inspection result.
        val inspection = bundle.localRelease.inspect(gameId, target.id) as? GameArchiveMoveInspection.Eligible
            ?: return BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
        val preparation = bundle.coordinator.prepareGameArchiveUpload(
            paidProvider(connected.provider),
            connected.scope,
            gameId,
        ) { descriptor ->
            // Only authorize the move while the same scope, game and target are still current.
            if (currentScopeBundleForCache() === bundle &&
                descriptor.gameId == gameId &&
                descriptor.targetId == target.id
            ) {
                bundle.localRelease.authorizeMove(descriptor.taskId, gameId, target.id, inspection)
            } else {
                // Returning false declines authorization for this descriptor.
                false
            }
        }
        return schedule(preparation)
    }
}
