package dev.obnofen.feature.backup

import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.model.GameId

/**
 * Every call returns Unit, so outcomes must be observed outside these calls.
 */
interface BackupServices {
    suspend fun readCapabilities()

    suspend fun readAvailableContainers()

    suspend fun readLocalGameArchiveCandidates()

    suspend fun readOssSaveCandidates()

    suspend fun readGameArchives()

    suspend fun readCachedGameArchives()

    suspend fun requestOssSaveUpload(gameId: GameId)

    suspend fun requestOssSaveRestore(gameId: GameId)

    suspend fun installDownloadedTask(taskId: String, revision: Int?)

    /**
     * This revision is a Long, while installDownloadedTask takes an Int? and
     * requestGameArchiveDelete a String.
     */
    suspend fun controlTask(taskId: String, revision: Long, action: BackupTaskAction)

    suspend fun deleteTask(taskId: String)

    suspend fun requestGameArchiveUpload(gameId: GameId)

    suspend fun requestGameArchiveUploadKeep(gameId: GameId)

    suspend fun requestGameArchiveDownloadTo(gameId: GameId, recordId: String, destinationContainerId: String)

    suspend fun readGameArchiveMovePreview(gameId: GameId)

    suspend fun readGameArchiveRestoreDestinations(gameId: GameId)

    suspend fun requestGameArchiveDelete(gameId: GameId, revision: String)

    suspend fun searchCatalogGames(query: String)

    suspend fun beginBaiduAuthorization()

    suspend fun resumeBaiduAuthorization()

    suspend fun cancelBaiduAuthorization()

    suspend fun unlinkBaiduAccount()

    suspend fun readBaiduUserFiles(path: String?)

    /**
     * containerId is an Int? here, while requestGameArchiveDownloadTo takes a String container id.
     */
    suspend fun enqueueBaiduUserFileTask(item: BaiduUserFileItem, containerId: Int?, targetPath: String, gameId: String)

    suspend fun requestBaiduUserFileDelete(item: BaiduUserFileItem)

    suspend fun loginWinns(request: WinnsLoginRequest)

    suspend fun logoutWinns()
}
