package com.caltania.winns.backup

import com.caltania.winns.backup.archive.GameArchiveTaskPreparationResult
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.feature.backup.ArchiveLibraryReadResult
import dev.obnofen.feature.backup.BackupServices
import kotlinx.coroutines.sync.withLock

// Each entry point holds the cloud mutation lock while it calls its locked helper.
class WinNsBackupServices : BackupServices {

    /**
     * The mutex from kotlinx.coroutines is not reentrant, so a Locked helper must never call back
     * into these entry points, or it suspends forever.
     */
    override suspend fun enqueueBaiduUserFileTask(
        file: BaiduUserFileItem,
        targetContainerId: Int?,
        customGameId: String?,
        customGameTitle: String?,
    ): TransferTaskId = getCloudMutationMutex().withLock {
        enqueueBaiduUserFileTaskLocked(file, targetContainerId, customGameId, customGameTitle)
    }

    internal suspend fun prepareGameArchiveRestoreTask(
        gameId: String,
        archiveId: String,
        destinationSelectionId: String,
    ): GameArchiveTaskPreparationResult = getCloudMutationMutex().withLock {
        prepareGameArchiveRestoreTaskLocked(gameId, archiveId, destinationSelectionId)
    }

    internal suspend fun prepareGameArchiveUploadTask(gameId: String): GameArchiveTaskPreparationResult =
        getCloudMutationMutex().withLock {
            prepareGameArchiveUploadTaskLocked(gameId)
        }

    /**
     * Reads take the same lock as mutations, so they wait for any task being queued or prepared to
     * finish first.
     */
    override suspend fun readCachedGameArchives(): ArchiveLibraryReadResult = getCloudMutationMutex().withLock {
        readCachedGameArchivesLocked()
    }

    override suspend fun readGameArchives(): ArchiveLibraryReadResult = getCloudMutationMutex().withLock {
        readGameArchivesLocked()
    }
}
