/*
 * Holds one immutable snapshot of everything the backup screen shows: the selected section and
 * tab, cloud archive and task lists, dialog and picker visibility, Baidu account and file state,
 * and install progress. As a data class it has value equality and a generated copy, so one new
 * snapshot can change a few fields and keep the rest. Nullable game, file and task identifiers
 * mark which item a dialog or running operation targets, and null means none.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.model.GameId

/**
 * A default instance starts with loading set to true, no capabilities, and the archive library
 * marked available with only the local cache as its source. Local archive candidates, restore
 * destinations and OSS save candidates each pair a list with a separate Boolean flag that starts
 * false. An empty list alone therefore does not say whether that data is available. The container
 * picker keeps its pending file, the current-directory flag and the task id beside its visibility
 * flag.
 */
data class BackupUiState(
    val section: BackupSection = BackupSection.GAME_ARCHIVES,
    val cloudLibraryTab: CloudLibraryTab = CloudLibraryTab.UPLOADED_GAMES,
    val loading: Boolean = true,
    val capabilities: BackupCapabilities? = null,
    val archivedGames: List<CloudGameArchiveUi> = emptyList(),
    val selectedArchiveGameId: GameId? = null,
    val deleteConfirmationGameId: GameId? = null,
    val controllingArchiveGameId: GameId? = null,
    val archiveLibraryAvailable: Boolean = true,
    val archiveLibrarySource: ArchiveLibrarySource = ArchiveLibrarySource.LOCAL_CACHE_ONLY,
    val localGameArchiveCandidates: List<LocalGameArchiveCandidateUi> = emptyList(),
    val localGameArchiveCandidatesAvailable: Boolean = false,
    val archiveUploadPickerVisible: Boolean = false,
    val archiveUploadDecisionGameId: GameId? = null,
    val archiveMovePreview: GameArchiveMovePreview? = null,
    val archiveUploadDecisionLoading: Boolean = false,
    val requestingArchiveUploadGameId: GameId? = null,
    val restoreDestinationGameId: GameId? = null,
    val restoreDestinations: List<GameArchiveRestoreDestinationUi> = emptyList(),
    val restoreDestinationsAvailable: Boolean = false,
    val ossSaveCandidates: List<OssSaveGameUi> = emptyList(),
    val ossSaveCandidatesAvailable: Boolean = false,
    val ossSavePickerMode: OssSavePickerMode? = null,
    val ossSaveOperationGameId: GameId? = null,
    val tasks: List<BackupTaskUiState> = emptyList(),
    val tasksFilter: BackupTasksFilter = BackupTasksFilter.ALL,
    val taskDirection: BackupTaskDirection = BackupTaskDirection.ALL,
    val quarantinedRecordCount: Int = 0,
    val issue: BackupIssue? = null,
    val controllingTask: TransferTaskId? = null,
    // Baidu account layer
    val baiduAuthorizationInFlight: Boolean = false,
    val accountOperationInFlight: Boolean = false,
    val loginDialogVisible: Boolean = false,
    val baiduUnlinkConfirmationVisible: Boolean = false,
    // Baidu user files
    val baiduUserFiles: List<BaiduUserFileItem> = emptyList(),
    val baiduUserFilesCurrentDir: String = "",
    val isScanningBaiduUserFiles: Boolean = false,
    val baiduUserFilesUnavailable: Boolean = false,
    // Install progress for a Baidu user file
    val installingBaiduUserFile: BaiduUserFileItem? = null,
    val installBaiduUserFileProgress: Float = 0f,
    val installBaiduUserFileStep: String? = null,
    // Uploaded-game flow state
    val selectedBaiduUserFile: BaiduUserFileItem? = null,
    val pendingBaiduFileDelete: BaiduUserFileItem? = null,
    val deletingBaiduUserFile: Boolean = false,
    // Container picker state
    val containerPickerVisible: Boolean = false,
    val containerPickerGameTitle: String = "",
    val containerPickerPendingFile: BaiduUserFileItem? = null,
    val containerPickerPendingCurrentDir: Boolean = false,
    val containerPickerPendingTaskId: TransferTaskId? = null,
    val availableContainers: List<CommunityContainerOptionUi> = emptyList(),
)
