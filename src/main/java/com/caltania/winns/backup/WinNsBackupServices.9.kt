package com.caltania.winns.backup

import com.caltania.BuildConfig
import com.caltania.winns.backup.archive.GameArchiveOperationDescriptor
import com.caltania.winns.backup.archive.GameArchiveTaskPreparationResult
import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeTarget
import com.caltania.winns.runtime.RuntimeTargetKind
import com.caltania.winns.runtime.toGameId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupServices

class WinNsBackupServices(
    private val runtime: RuntimeEngine,
) : BackupServices {

    /**
     * Null when the snapshot throws, when the runtime is not ready, or when no game target or more
     * than one matches the id; an ambiguous match is never picked.
     */
    private fun exactUploadTarget(gameId: GameId): RuntimeTarget? {
        return runCatching {
            val snapshot = runtime.snapshot()
            if (!snapshot.ready) {
                null
            } else {
                snapshot.targets.singleOrNull { it.kind == RuntimeTargetKind.GAME && it.toGameId() == gameId }
            }
        }.getOrNull()
    }

    private suspend fun prepareGameArchiveUploadTaskLocked(gameId: GameId): GameArchiveTaskPreparationResult {
        // A membership issue rejects the upload before any archive access is inspected.
        membershipIssue()?.let { return GameArchiveTaskPreparationResult.Rejected(it) }
        val hasAppKey = "YOUR_BAIDU_APP_KEY".isNotBlank()
        val access = inspectBaiduArchiveAccess(hasAppKey)
        // Without a connection the access issue is reported, falling back to the generic
        // unavailable issue when access names none.
        val connection = access.connection
            ?: return GameArchiveTaskPreparationResult.Rejected(
                access.issue ?: BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE
            )
        return connection.bundle.coordinator.prepareGameArchiveUpload(
            provider = paidProvider(connection.provider),
            scope = connection.scope,
            gameId = gameId,
        )
    }

    internal suspend fun archiveTaskDescriptorForAcceptance(
        taskId: TransferTaskId,
    ): GameArchiveOperationDescriptor? {
        // Release builds always get null here.
        if (!BuildConfig.DEBUG) return null
        val bundle = currentScopeBundleForCache() ?: return null
        val task = (bundle.repositories.read(taskId) as? RepositoryRead.Found)?.value
            ?: return null
        // Only hand out the descriptor while the scope is unchanged and it still matches the stored task.
        return bundle.coordinator
            .descriptorForAcceptance(taskId)
            ?.takeIf {
                // Identity, not equality: a rebuilt bundle counts as a changed scope even if its
                // contents match.
                currentScopeBundleForCache() === bundle &&
                    it.taskId == taskId &&
                    it.gameId == task.gameId &&
                    it.requestSha256 == task.requestSha256
            }
    }

    internal suspend fun <T> withVerifiedArchiveBenchmarkAccess(
        block: suspend (
            provider: GameArchiveProviderPort,
            scope: ProviderArchiveScope,
        ) -> T,
    ): T? {
        // Release builds always get null and never run the block.
        if (!BuildConfig.DEBUG) return null
        val hasAppKey = "YOUR_BAIDU_APP_KEY".isNotBlank()
        val connection = inspectBaiduArchiveAccess(
            hasAppKey,
            allowScopeActivation = true,
            forceFresh = true,
        ).connection ?: return null
        // Only reached with a live connection; otherwise null is returned without calling the
        // block.
        return block(
            connection.provider,
            connection.scope,
        )
    }

}
