/*
 * Defines every intent the backup screen can send to whatever handles it, as one sealed hierarchy.
 * Intents with no arguments are data objects. The rest carry the game ids, transfer task ids,
 * Baidu user file items or paths that the handler needs. Because the interface is sealed, a `when`
 * over it without an else branch must cover every subtype, so adding one forces each such handler
 * to be updated.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.model.GameId

sealed interface BackupUiAction {
    data object Back : BackupUiAction
    data object Refresh : BackupUiAction
    data class SelectSection(val section: BackupSection) : BackupUiAction
    data class SelectCloudLibraryTab(val tab: CloudLibraryTab) : BackupUiAction
    data object OpenImportGame : BackupUiAction
    data object ConnectBaidu : BackupUiAction
    data object ResumeBaiduAuthorization : BackupUiAction
    data object AuthorizationBrowserLaunchFailed : BackupUiAction
    data object CancelBaiduAuthorization : BackupUiAction
    data object CancelBaiduUserFileInstall : BackupUiAction
    data object RequestBaiduUnlink : BackupUiAction
    data object ConfirmBaiduUnlink : BackupUiAction
    data object CancelBaiduUnlink : BackupUiAction
    data object CancelArchiveUploadDecision : BackupUiAction
    data object OpenGameArchiveUploadPicker : BackupUiAction
    data object OpenOssSaveUploadPicker : BackupUiAction
    data object OpenOssSaveRestorePicker : BackupUiAction
    data object CloseArchiveDetails : BackupUiAction
    data object CloseGameArchiveUploadPicker : BackupUiAction
    data object DismissWinnsLogin : BackupUiAction
    data object CloseOssSavePicker : BackupUiAction
    data object CloseRestoreDestinationPicker : BackupUiAction
    data class SelectLocalGameForUpload(val gameId: GameId) : BackupUiAction
    data object RequestWinnsLogin : BackupUiAction
    /**
     * A plain class instead of a data class, so it has no generated `toString` that could print
     * the request. Two instances holding equal requests are also not equal, unlike the data
     * classes here.
     */
    class SubmitWinnsLogin(val request: WinnsLoginRequest) : BackupUiAction {
        // Keeps login credentials out of logs.
        override fun toString(): String = "SubmitWinnsLogin([REDACTED])"
    }
    data object LogoutWinns : BackupUiAction
    data class LaunchGame(val gameId: GameId) : BackupUiAction
    data object CloseContainerPicker : BackupUiAction
    /**
     * All three fields may be null, so one action covers any mix of a chosen container and custom
     * title or id.
     */
    data class ConfirmContainerSelection(
        val containerId: Int?,
        val customGameTitle: String?,
        val customGameId: String?,
    ) : BackupUiAction
    data class SelectTaskDirection(val direction: BackupTaskDirection) : BackupUiAction
    data class SelectTasksFilter(val filter: BackupTasksFilter) : BackupUiAction
    data object CancelDeleteArchive : BackupUiAction
    data object CancelDeleteBaiduUserFile : BackupUiAction
    data object ConfirmDeleteBaiduUserFile : BackupUiAction
    data object ConfirmArchiveUploadKeep : BackupUiAction
    data object ConfirmArchiveUploadMove : BackupUiAction
    data object ClearCompletedTasks : BackupUiAction
    data object RefreshBaiduUserFiles : BackupUiAction
    data object OpenMembership : BackupUiAction
    /**
     * Takes a directory path as a string, while the Up action beside it carries nothing.
     */
    data class NavigateBaiduUserDirectory(val relativeDirectory: String) : BackupUiAction
    data object NavigateBaiduUserDirectoryUp : BackupUiAction
    /**
     * The file is nullable here, unlike the delete and download actions below, which require a
     * file.
     */
    data class SelectBaiduUserFile(val file: BaiduUserFileItem?) : BackupUiAction
    data class RequestDeleteBaiduUserFile(val file: BaiduUserFileItem) : BackupUiAction
    data object OpenContainerPickerForCurrentDirectory : BackupUiAction
    data class OpenContainerPickerForDownload(val file: BaiduUserFileItem) : BackupUiAction
    data class RequestDeleteArchive(val gameId: GameId) : BackupUiAction
    /**
     * Carries its own game id, unlike CancelDeleteArchive, so confirming names its target again
     * rather than relying on the earlier request.
     */
    data class ConfirmDeleteArchive(val gameId: GameId) : BackupUiAction
    data class RestoreOssSave(val gameId: GameId) : BackupUiAction
    data class UploadOssSave(val gameId: GameId) : BackupUiAction
    /**
     * Adds a destination selection id to the same game id that DownloadArchive sends alone.
     */
    data class DownloadArchiveTo(
        val gameId: GameId,
        val destinationSelectionId: String,
    ) : BackupUiAction
    data class DownloadArchive(val gameId: GameId) : BackupUiAction
    data class OpenArchiveDetails(val gameId: GameId) : BackupUiAction
    /**
     * Pairs one transfer task id with the BackupTaskAction to apply to that task.
     */
    data class ControlTask(
        val taskId: TransferTaskId,
        val action: BackupTaskAction,
    ) : BackupUiAction

    data class OpenContainerPickerForTask(
        val taskId: TransferTaskId,
        val gameTitle: String,
    ) : BackupUiAction

    /**
     * Task removal has its own action rather than being a BackupTaskAction sent through
     * ControlTask.
     */
    data class DeleteTask(val taskId: TransferTaskId) : BackupUiAction
}
