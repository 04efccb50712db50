/*
 * Declares the suspend operations the backup screen relies on: capability and candidate reads,
 * archive and OSS save requests, transfer task control, catalog search, Baidu authorization and
 * file access, and Winns sign-in. Every member suspends, so callers must run them from a
 * coroutine.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.model.GameId

/**
 * The port the backup screen takes. Each call returns its outcome; the view model and its use cases
 * map the results into BackupUiState.
 */
interface BackupServices {
    suspend fun readCapabilities(): BackupCapabilities

    suspend fun readAvailableContainers(): List<CommunityContainerOptionUi>

    suspend fun readLocalGameArchiveCandidates(): LocalGameArchiveCandidatesReadResult

    suspend fun readOssSaveCandidates(): OssSaveCandidatesReadResult

    suspend fun readGameArchives(): ArchiveLibraryReadResult

    suspend fun readCachedGameArchives(): ArchiveLibraryReadResult

    suspend fun requestOssSaveUpload(gameId: GameId): BackupOssSaveActionResult

    suspend fun requestOssSaveRestore(gameId: GameId): BackupOssSaveActionResult

    /**
     * targetContainerId may be null. Success carries a String, and a failure comes back inside the
     * Result.
     */
    suspend fun installDownloadedTask(taskId: TransferTaskId, targetContainerId: Int?): Result<String>

    /**
     * expectedRevision passes along the task revision the caller last saw, together with the
     * requested action.
     */
    suspend fun controlTask(taskId: TransferTaskId, expectedRevision: Long, action: BackupTaskAction): BackupTaskControlResult

    /**
     * Deletion is reported only as a plain Boolean.
     */
    suspend fun deleteTask(taskId: TransferTaskId): Boolean

    suspend fun requestGameArchiveUpload(gameId: GameId): BackupArchiveActionResult

    suspend fun requestGameArchiveUploadKeep(gameId: GameId): BackupArchiveActionResult

    suspend fun requestGameArchiveDownloadTo(gameId: GameId, backupId: BackupId, destinationSelectionId: String): BackupArchiveActionResult

    suspend fun readGameArchiveMovePreview(gameId: GameId): GameArchiveMovePreview

    suspend fun readGameArchiveRestoreDestinations(gameId: GameId): GameArchiveRestoreDestinationsReadResult

    /**
     * latestObservedBackupId names the backup the caller last saw for this game.
     */
    suspend fun requestGameArchiveDelete(gameId: GameId, latestObservedBackupId: BackupId): BackupArchiveActionResult

    suspend fun searchCatalogGames(query: String): List<CatalogGameEntry>

    suspend fun beginBaiduAuthorization(): BaiduConnectResult

    suspend fun resumeBaiduAuthorization(): BaiduConnectResult

    suspend fun cancelBaiduAuthorization(): BackupAccountActionResult

    suspend fun unlinkBaiduAccount(): BackupAccountActionResult

    suspend fun readBaiduUserFiles(directory: String): List<BaiduUserFileItem>

    /**
     * Unlike the request calls, this returns a TransferTaskId directly rather than a result type.
     * The container, custom game id and custom title are all nullable.
     */
    suspend fun enqueueBaiduUserFileTask(
        file: BaiduUserFileItem,
        targetContainerId: Int?,
        customGameId: String?,
        customGameTitle: String?,
    ): TransferTaskId

    suspend fun requestBaiduUserFileDelete(file: BaiduUserFileItem): BackupArchiveActionResult

    suspend fun loginWinns(request: WinnsLoginRequest): BackupAccountActionResult

    suspend fun logoutWinns(): BackupAccountActionResult
}
