/*
 * Shared fixtures for the backup tests: a fully connected capabilities value, a cloud archive
 * builder, a recording fake of BackupServices and a task store over a fixed list.
 * FakeBackupServices answers reads from its mutable constructor fields and appends a short text
 * record to calls for the actions tests check. Deleting a game archive also removes that entry
 * from archives, so later reads see the change. EmptyTaskRepository returns its list from scan and
 * accepts every store, but read reports Missing and delete returns false.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.game.CloudArchiveState
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.RepositoryScan
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.RepositoryWrite
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.model.GameId

/** A signed-in WinNS account with a connected Baidu account and a working transfer executor. */
fun connectedCapabilities(): BackupCapabilities = BackupCapabilities(
    winnsAccount = WinnsAccountUiState(WinnsAccountStatus.SIGNED_IN, expiresAtEpochMillis = 4_000_000_000_000L),
    baidu = BaiduConnectionState(
        appKeyPresent = true,
        approval = ApplicationApproval.APPROVED,
        brokerConnected = true,
        account = BackupAccountState.CONNECTED,
        archiveTransferAvailable = true,
        archiveDeleteAvailable = true,
        connectRequirement = BaiduConnectRequirement.READY,
    ),
    taskExecutorAvailable = true,
)

/**
 * Both latestObservedBackupId and downloadCandidateBackupId are backup-<id>. This is why expected
 * call strings look like delete:<id>:backup-<id>. The archive is RESTORABLE and not locally
 * playable.
 */
fun archive(id: String, title: String) = CloudGameArchiveUi(
    gameId = GameId(id),
    title = title,
    coverUrl = "",
    latestObservedBackupId = BackupId("backup-$id"),
    state = CloudArchiveState.RESTORABLE,
    storedBytes = 2048,
    updatedAtEpochMillis = 1_000,
    downloadCandidateBackupId = BackupId("backup-$id"),
    downloadCandidateAtEpochMillis = 1_000,
    versionCount = 1,
    locallyPlayable = false,
)

/** The port as the screen sees it: answers from the fields below and records what reached it. */
class FakeBackupServices(
    var capabilities: BackupCapabilities = connectedCapabilities(),
    var archives: List<CloudGameArchiveUi> = emptyList(),
    var destinations: List<GameArchiveRestoreDestinationUi> = emptyList(),
    var baiduFiles: List<BaiduUserFileItem> = emptyList(),
    var connectResult: BaiduConnectResult = BaiduConnectResult.Idle,
    var localGames: List<LocalGameArchiveCandidateUi> = emptyList(),
) : BackupServices {
    // Records are kept in arrival order in the form verb:arguments. Tests match them exactly or by
    // prefix with startsWith.
    val calls = mutableListOf<String>()

    // Reads return the current field values, so a test can change a field after the screen has
    // first loaded.
    override suspend fun readCapabilities() = capabilities
    override suspend fun readAvailableContainers() = emptyList<CommunityContainerOptionUi>()
    override suspend fun readLocalGameArchiveCandidates() = LocalGameArchiveCandidatesReadResult.Loaded(localGames)
    override suspend fun readOssSaveCandidates() = OssSaveCandidatesReadResult.Loaded(emptyList())
    // Always Loaded, CLOUD_CONFIRMED and 0. The cached read delegates here, so the cached and the
    // fresh library are always identical.
    override suspend fun readGameArchives(): ArchiveLibraryReadResult =
        ArchiveLibraryReadResult.Loaded(archives, ArchiveLibrarySource.CLOUD_CONFIRMED, 0)
    override suspend fun readCachedGameArchives(): ArchiveLibraryReadResult = readGameArchives()
    // Game ids are interpolated directly, while task, backup and file values are written through
    // their properties.
    override suspend fun requestOssSaveUpload(gameId: GameId) = BackupOssSaveActionResult.Acknowledged.also { calls += "ossUpload:$gameId" }
    override suspend fun requestOssSaveRestore(gameId: GameId) = BackupOssSaveActionResult.Acknowledged.also { calls += "ossRestore:$gameId" }
    // Always succeeds with ok. A null container id is written as null in the record.
    override suspend fun installDownloadedTask(taskId: TransferTaskId, targetContainerId: Int?) =
        Result.success("ok").also { calls += "install:${taskId.value}:$targetContainerId" }
    // The record holds only the task id and the action name, so tests cannot see expectedRevision.
    override suspend fun controlTask(taskId: TransferTaskId, expectedRevision: Long, action: BackupTaskAction) =
        BackupTaskControlResult.Acknowledged.also { calls += "control:${taskId.value}:$action" }
    override suspend fun deleteTask(taskId: TransferTaskId) = true.also { calls += "deleteTask:${taskId.value}" }
    override suspend fun requestGameArchiveUpload(gameId: GameId) = BackupArchiveActionResult.Acknowledged.also { calls += "upload:$gameId" }
    override suspend fun requestGameArchiveUploadKeep(gameId: GameId) = BackupArchiveActionResult.Acknowledged.also { calls += "uploadKeep:$gameId" }
    override suspend fun requestGameArchiveDownloadTo(gameId: GameId, backupId: BackupId, destinationSelectionId: String) =
        BackupArchiveActionResult.Acknowledged.also { calls += "download:$gameId:${backupId.value}:$destinationSelectionId" }
    override suspend fun readGameArchiveMovePreview(gameId: GameId) = GameArchiveMovePreview(null, false)
    override suspend fun readGameArchiveRestoreDestinations(gameId: GameId) =
        GameArchiveRestoreDestinationsReadResult.Loaded(destinations)
    // Besides recording the call, this mutates archives, so the next readGameArchives leaves the
    // game out.
    override suspend fun requestGameArchiveDelete(gameId: GameId, latestObservedBackupId: BackupId) =
        BackupArchiveActionResult.Acknowledged.also {
            calls += "delete:$gameId:${latestObservedBackupId.value}"
            archives = archives.filterNot { archive -> archive.gameId == gameId }
        }
    override suspend fun searchCatalogGames(query: String) = emptyList<CatalogGameEntry>()
    // Returns whatever connectResult holds, Idle unless the test set OpenBrowser or another
    // result.
    override suspend fun beginBaiduAuthorization() = connectResult.also { calls += "begin" }
    // Always Idle, whatever connectResult holds.
    override suspend fun resumeBaiduAuthorization() = BaiduConnectResult.Idle.also { calls += "resume" }
    override suspend fun cancelBaiduAuthorization() = BackupAccountActionResult.Acknowledged.also { calls += "cancel" }
    override suspend fun unlinkBaiduAccount() = BackupAccountActionResult.Acknowledged.also { calls += "unlink" }
    // Returns the same baiduFiles list for every directory. Only the directory recorded in calls
    // differs.
    override suspend fun readBaiduUserFiles(directory: String) = baiduFiles.also { calls += "list:$directory" }
    // The returned task id is derived from the file id, e.g. fileId 7 gives baidu-user-7, and the
    // record ends with the container id or null.
    override suspend fun enqueueBaiduUserFileTask(file: BaiduUserFileItem, targetContainerId: Int?, customGameId: String?, customGameTitle: String?) =
        TransferTaskId("baidu-user-${file.fileId}").also { calls += "enqueue:${file.relativePath}:$targetContainerId" }
    override suspend fun requestBaiduUserFileDelete(file: BaiduUserFileItem) =
        BackupArchiveActionResult.Acknowledged.also { calls += "deleteFile:${file.relativePath}" }
    override suspend fun loginWinns(request: WinnsLoginRequest) = BackupAccountActionResult.Acknowledged.also { calls += "login:${request.username}" }
    override suspend fun logoutWinns() = BackupAccountActionResult.Acknowledged.also { calls += "logout" }
}

/** A task store holding the given tasks. */
class EmptyTaskRepository(private val tasks: List<TransferTask> = emptyList()) : TransferTaskRepository {
    /**
     * Always Missing, even for a task that scan returns.
     */
    override suspend fun read(taskId: TransferTaskId): RepositoryRead<TransferTask> = RepositoryRead.Missing
    /**
     * includeTerminal is not consulted. Every given task comes back, with an empty second list.
     */
    override suspend fun scan(includeTerminal: Boolean): RepositoryScanResult<TransferTask> =
        RepositoryScanResult.Completed(RepositoryScan(tasks, emptyList()))
    /**
     * Every write succeeds and returns the task as given, without changing what scan returns.
     */
    override suspend fun store(task: TransferTask, expectation: RecordExpectation): RepositoryWrite<TransferTask> =
        RepositoryWrite.Stored(task)
    override suspend fun delete(taskId: TransferTaskId): Boolean = false
}
