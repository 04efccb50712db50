package dev.obnofen.feature.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.backup.task.TransferWaitReason
import dev.obnofen.core.designsystem.AsyncGameImage
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldConfirmationDialog
import dev.obnofen.core.designsystem.RequestInitialHandheldFocus
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.core.designsystem.rememberHandheldFocusCoordinator
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.model.GameId
import dev.obnofen.input.controller.FocusId

internal val BACKUP_MEMBERSHIP_FOCUS = FocusId("backup-membership")
internal val BACKUP_CONTENT_FOCUS = FocusId("backup-content")
internal val BACKUP_BAIDU_RESUME_FOCUS = FocusId("backup-check-baidu-authorization")
internal val BACKUP_BAIDU_CANCEL_FOCUS = FocusId("backup-connect-baidu")
internal val BAIDU_USER_REFRESH_FOCUS = FocusId("baidu-user-refresh")
internal val BAIDU_USER_DOWNLOAD_FOCUS = FocusId("baidu-user-download")
internal val BAIDU_USER_INSTALL_DIR_FOCUS = FocusId("baidu-user-install-dir")
internal val BAIDU_USER_UP_FOCUS = FocusId("baidu-user-up")
private val ARCHIVE_DOWNLOAD_FOCUS = FocusId("backup-archive-download")
private val ARCHIVE_DELETE_FOCUS = FocusId("backup-archive-delete")
private val ARCHIVE_CLOSE_FOCUS = FocusId("backup-archive-close")

internal fun baiduUserFileFocus(fileId: Long): FocusId = FocusId("baidu-user-file-$fileId")

internal fun backupSectionFocus(section: BackupSection): FocusId = FocusId("backup-section-${section.name.lowercase()}")

/** Moves focus back to the section rail; null outside the backup screen. */
val LocalBackupReturnToRail = staticCompositionLocalOf<(() -> Unit)?> { null }

/** A read-only block that still takes D-pad focus, so long pages can be walked through. */
@Composable
fun FocusableBackupPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .focusable()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

@Composable
fun BackupBody(text: String, muted: Boolean = false, error: Boolean = false) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = when {
            error -> MaterialTheme.colorScheme.error
            muted -> MaterialTheme.colorScheme.onSurfaceVariant
            else -> MaterialTheme.colorScheme.onSurface
        },
    )
}

private fun CloudAccountHeaderState.label(): String = when (this) {
    CloudAccountHeaderState.CHECKING -> "正在检查云端账号…"
    CloudAccountHeaderState.UNAVAILABLE -> "云端账号状态暂不可读"
    CloudAccountHeaderState.WINNS_LOGIN_REQUIRED -> "未登录 winNS"
    CloudAccountHeaderState.BAIDU_AUTHORIZATION_PENDING -> "等待百度授权返回"
    CloudAccountHeaderState.BAIDU_CONNECT_REQUIRED -> "winNS 已登录 · 百度账号未连接"
    CloudAccountHeaderState.CONNECTED -> "winNS 已登录 · 百度账号已连接"
}

private fun BackupSection.title(): String = when (this) {
    BackupSection.GAME_ARCHIVES -> "云游戏库"
    BackupSection.OSS_SAVES -> "云存档"
    BackupSection.TASKS -> "传输任务"
    BackupSection.CLOUD_SETTINGS -> "账号与连接"
}

internal fun BackupTaskUiState.matches(filter: BackupTasksFilter, direction: BackupTaskDirection): Boolean {
    val state = task.state
    val finished = state is TransferTaskState.Succeeded || state is TransferTaskState.Cancelled
    val filterMatches = when (filter) {
        BackupTasksFilter.ALL -> true
        BackupTasksFilter.ACTIVE -> !finished
        BackupTasksFilter.COMPLETED -> finished
    }
    val directionMatches = when (direction) {
        BackupTaskDirection.ALL -> true
        BackupTaskDirection.DOWNLOAD -> isDownload
        BackupTaskDirection.UPLOAD -> isUpload
    }
    return filterMatches && directionMatches
}

/** The backup page: a section rail on the left and the chosen section's panels on the right. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun BackupScreen(
    state: BackupUiState,
    onAction: (BackupUiAction) -> Unit,
    onCatalogSearch: suspend (String) -> List<CatalogGameEntry>,
) {
    val focus = rememberHandheldFocusCoordinator()
    RequestInitialHandheldFocus(backupSectionFocus(state.section), focus)
    // Each section's first control carries BACKUP_CONTENT_FOCUS, where D-pad Right from the rail lands.
    val contentFocus = Modifier.handheldFocusTarget(BACKUP_CONTENT_FOCUS, focus)
    val activeRailSection = remember { mutableStateOf<BackupSection?>(null) }
    val returnToRail: () -> Unit = { focus.requestFocus(backupSectionFocus(state.section)) }
    val railFocus = remember { FocusRequester() }
    val modalVisible = state.loginDialogVisible || state.baiduUnlinkConfirmationVisible ||
        state.containerPickerVisible || state.deleteConfirmationGameId != null ||
        state.pendingBaiduFileDelete != null || state.archiveUploadDecisionGameId != null
    CompositionLocalProvider(LocalBackupReturnToRail provides returnToRail) {
        Row(Modifier.fillMaxSize().padding(16.dp).testTag("backup-screen"), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(
                modifier = Modifier
                    .width(180.dp)
                    .onPreviewKeyEvent(BackupScreenKeyHandler(state.section, modalVisible, focus, cloudLibraryTabFocus(state.cloudLibraryTab), activeRailSection)),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                HandheldButton(
                    "会员中心",
                    { onAction(BackupUiAction.OpenMembership) },
                    Modifier.testTag("backup-membership").handheldFocusTarget(BACKUP_MEMBERSHIP_FOCUS, focus),
                    primary = false,
                )
                BackupSection.entries.forEach { section ->
                    HandheldButton(
                        section.title(),
                        { onAction(BackupUiAction.SelectSection(section)) },
                        Modifier.testTag("backup-section-${section.name}").handheldFocusTarget(backupSectionFocus(section), focus)
                            .then(if (state.section == section) Modifier.focusRequester(railFocus) else Modifier),
                        primary = state.section == section,
                    )
                }
                HandheldButton("刷新", { onAction(BackupUiAction.Refresh) }, Modifier.testTag("backup-refresh").handheldFocusTarget(BACKUP_REFRESH_FOCUS, focus), enabled = !state.loading, primary = false)
                HandheldButton("返回", { onAction(BackupUiAction.Back) }, Modifier.testTag("backup-back").handheldFocusTarget(BACKUP_BACK_FOCUS, focus), primary = false)
            }
            // Left out of the section's content lands on the section's own rail button, not the one beside it.
            Column(
                Modifier.weight(1f).fillMaxSize()
                    .focusProperties { exit = { if (it == FocusDirection.Left) railFocus else FocusRequester.Default } }.focusGroup(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                BackupBody(state.cloudAccountHeaderState().label(), muted = true)
                if (state.loading) BackupBody("正在读取云端状态…", muted = true)
                state.issue?.let { BackupBody(it.label(), error = true) }
                when (state.section) {
                    BackupSection.GAME_ARCHIVES -> CloudLibrarySection(state, focus, returnToRail, onAction)
                    BackupSection.OSS_SAVES -> ScrollingSection { OssOverview(uiState = state, onAction = onAction, modifier = contentFocus) }
                    BackupSection.TASKS -> TasksSection(state, focus, onAction, contentFocus)
                    BackupSection.CLOUD_SETTINGS -> ScrollingSection {
                        WinnsAccountOverview(state.capabilities?.winnsAccount, state.accountOperationInFlight, onAction, contentFocus)
                        BaiduOverview(state.capabilities?.baidu, state.baiduAuthorizationInFlight, state.accountOperationInFlight, onAction)
                        FocusableBackupPanel(content = ComposableSingletonsBackupPanelsKt.backupBodyBaiduLambda)
                        FocusableBackupPanel(content = ComposableSingletonsBackupPanelsKt.backupBodyNoReauthLambda)
                    }
                }
            }
        }
        BackupDialogs(state, focus, onAction, onCatalogSearch)
    }
}

/** A page that scrolls; D-pad Up and Down walk its controls and panels in order, so a small button below a wide panel is not passed over. */
@Composable
private fun ScrollingSection(content: @Composable ColumnScope.() -> Unit) {
    val focusManager = LocalFocusManager.current
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).onPreviewKeyEvent { event ->
            val direction = when (event.key) {
                Key.DirectionDown -> FocusDirection.Next
                Key.DirectionUp -> FocusDirection.Previous
                else -> null
            }
            direction != null && (event.type != KeyEventType.KeyDown || focusManager.moveFocus(direction))
        },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
private fun ColumnScope.CloudLibrarySection(
    state: BackupUiState,
    focus: dev.obnofen.core.designsystem.HandheldFocusCoordinator,
    returnToRail: () -> Unit,
    onAction: (BackupUiAction) -> Unit,
) {
    val uploadEnabled = state.archiveUploadEntryEnabled()
    val focusedArchiveGameId = remember { mutableStateOf<GameId?>(null) }
    val focusedArchiveIndex = remember { mutableIntStateOf(0) }
    val onGameFocused = remember { BackupArchiveFocusHandler(focusedArchiveGameId, focusedArchiveIndex) }
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    val selected = state.archivedGames.singleOrNull { it.gameId == state.selectedArchiveGameId }
    // A game's page takes the focus on its first enabled button: 下载到本机, else 删除云端归档, else 关闭.
    val detailsBusy = state.controllingArchiveGameId != null
    val detailsFocus = when {
        selected?.canDownload == true && !detailsBusy -> ARCHIVE_DOWNLOAD_FOCUS
        selected?.canDelete == true && !detailsBusy -> ARCHIVE_DELETE_FOCUS
        else -> ARCHIVE_CLOSE_FOCUS
    }
    // Back from a page of its own (the upload picker, a game's page), the game last focused in the grid takes the
    // focus again, else the tabs.
    val pageOpen = state.archiveUploadPickerVisible || selected != null
    val pageWasOpen = remember { mutableStateOf(false) }
    LaunchedEffect(pageOpen) {
        if (pageOpen) {
            pageWasOpen.value = true
        } else if (pageWasOpen.value) {
            pageWasOpen.value = false
            val index = state.archivedGames.indexOfFirst { it.gameId == focusedArchiveGameId.value }
            if (index >= 0) requestGridFocus(state, onGameFocused, scope, gridState, focus, index) else focus.requestFocus(cloudLibraryTabFocus(state.cloudLibraryTab))
        }
    }
    // Down from the tabs: the netdisk panel's entry, else the game's page's button, else the first archive, else the
    // footer below the grid.
    val enterBaiduFiles = remember { mutableStateOf({}) }
    CloudLibraryTabs(
        selected = state.cloudLibraryTab,
        focus = focus,
        returnToRail = returnToRail,
        onSelect = { onAction(BackupUiAction.SelectCloudLibraryTab(it)) },
        onMoveDown = {
            when {
                state.cloudLibraryTab == CloudLibraryTab.BAIDU_FILES -> enterBaiduFiles.value()
                // The upload picker and the restore page: Down stays on the tab there.
                state.archiveUploadPickerVisible || selected != null && state.restoreDestinationGameId == selected.gameId -> Unit
                selected != null -> focus.requestFocus(detailsFocus)
                state.archivedGames.isEmpty() -> focusFooter(focus, uploadEnabled)
                else -> requestGridFocus(state, onGameFocused, scope, gridState, focus, 0)
            }
        },
    )
    if (state.cloudLibraryTab == CloudLibraryTab.BAIDU_FILES) {
        BaiduUserFilesPanel(
            state = state,
            focus = focus,
            returnToRail = returnToRail,
            onMoveUpToTabs = { focus.requestFocus(cloudLibraryTabFocus(state.cloudLibraryTab)) },
            onMoveDownToFooter = {},
            enterFromTabs = enterBaiduFiles,
            onAction = onAction,
            onRequestDelete = { onAction(BackupUiAction.RequestDeleteBaiduUserFile(it)) },
            deleting = state.deletingBaiduUserFile,
            modifier = Modifier.weight(1f),
        )
        return
    }
    if (state.archiveUploadPickerVisible) {
        val pickerBusy = state.requestingArchiveUploadGameId != null
        LaunchedEffect(pickerBusy, state.localGameArchiveCandidates.size) {
            withFrameNanos { }
            focus.requestFocus(localArchivePickerInitialFocus(state.localGameArchiveCandidates, pickerBusy))
        }
        LocalGameArchivePicker(
            candidates = state.localGameArchiveCandidates,
            requestingGameId = state.requestingArchiveUploadGameId,
            issue = state.issue,
            focus = focus,
            onAction = onAction,
            modifier = Modifier.weight(1f),
        )
        return
    }
    if (selected != null && state.restoreDestinationGameId == selected.gameId) {
        val restoreBusy = state.controllingArchiveGameId != null
        LaunchedEffect(restoreBusy, state.restoreDestinations) {
            withFrameNanos { }
            focus.requestFocus(restoreDestinationInitialFocus(state.restoreDestinations, restoreBusy))
        }
        // A page of its own (it scrolls itself), as the upload picker is.
        RestoreDestinationPicker(
            game = selected,
            destinations = state.restoreDestinations,
            available = state.restoreDestinationsAvailable,
            busy = state.controllingArchiveGameId != null,
            issue = state.issue,
            focus = focus,
            onAction = onAction,
            modifier = Modifier.weight(1f),
        )
        return
    }
    if (selected != null) {
        LaunchedEffect(detailsFocus) {
            withFrameNanos { }
            focus.requestFocus(detailsFocus)
        }
        ScrollingSection {
            FocusableBackupPanel(Modifier.testTag("backup-archive-details")) {
                Text(selected.title, style = MaterialTheme.typography.titleMedium)
                BackupBody("云端大小 ${formatBackupBytes(selected.storedBytes)} · ${selected.versionCount} 个版本", muted = true)
            }
            HandheldButton(
                "下载到本机",
                { onAction(BackupUiAction.DownloadArchive(selected.gameId)) },
                Modifier.testTag("backup-archive-download").handheldFocusTarget(ARCHIVE_DOWNLOAD_FOCUS, focus),
                enabled = selected.canDownload && state.controllingArchiveGameId == null,
            )
            HandheldButton(
                "删除云端归档",
                { onAction(BackupUiAction.RequestDeleteArchive(selected.gameId)) },
                Modifier.testTag("backup-archive-delete").handheldFocusTarget(ARCHIVE_DELETE_FOCUS, focus),
                enabled = selected.canDelete && state.controllingArchiveGameId == null,
                primary = false,
            )
            HandheldButton("关闭", { onAction(BackupUiAction.CloseArchiveDetails) }, Modifier.testTag("backup-archive-close").handheldFocusTarget(ARCHIVE_CLOSE_FOCUS, focus), primary = false)
        }
        return
    }
    if (state.archivedGames.isEmpty()) {
        BackupBody(
            if (state.archiveLibraryAvailable) "云端还没有已上传的游戏。" else BackupIssue.ARCHIVE_LIBRARY_UNAVAILABLE.label(),
            muted = true,
        )
    } else {
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            state = gridState,
            modifier = Modifier
                .weight(1f)
                .testTag("backup-archive-grid")
                .onPreviewKeyEvent(
                    CloudGameLibraryGridKeyHandler(
                        state, returnToRail, focus, uploadEnabled, focusedArchiveGameId.value, onGameFocused, scope, gridState,
                    ),
                ),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            itemsIndexed(state.archivedGames, key = { _, game -> game.gameId.value }) { index, game ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    AsyncGameImage(
                        model = game.coverUrl,
                        contentDescription = game.title,
                        modifier = Modifier.fillMaxWidth().height(90.dp).clip(RoundedCornerShape(8.dp))
                            .background(cloudCoverBrush(game.gameId.value)),
                    )
                    HandheldButton(
                        game.title,
                        GameFocusAndOpenDetailsAction(onGameFocused, game, index, onAction),
                        Modifier
                            .testTag("backup-archive-${game.gameId.value}")
                            .handheldFocusTarget(archiveGameFocus(game.gameId), focus, onFocused = { GameFocusAction(onGameFocused, game, index)() }),
                        primary = false,
                    )
                }
            }
        }
    }
    HandheldButton(
        "上传本机游戏",
        { onAction(BackupUiAction.OpenGameArchiveUploadPicker) },
        Modifier.testTag("backup-open-upload-picker").handheldFocusTarget(BACKUP_ARCHIVE_UPLOAD_FOCUS, focus),
        enabled = uploadEnabled,
    )
}

@Composable
private fun TasksSection(
    state: BackupUiState,
    focus: dev.obnofen.core.designsystem.HandheldFocusCoordinator,
    onAction: (BackupUiAction) -> Unit,
    modifier: Modifier,
) {
    ScrollingSection {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BackupTasksFilter.entries.forEach { filter ->
                HandheldButton(
                    when (filter) {
                        BackupTasksFilter.ALL -> "全部"
                        BackupTasksFilter.ACTIVE -> "进行中"
                        BackupTasksFilter.COMPLETED -> "已完成"
                    },
                    { onAction(BackupUiAction.SelectTasksFilter(filter)) },
                    (if (filter == BackupTasksFilter.entries.first()) modifier else Modifier).testTag("backup-tasks-filter-${filter.name}"),
                    primary = state.tasksFilter == filter,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BackupTaskDirection.entries.forEach { direction ->
                HandheldButton(
                    when (direction) {
                        BackupTaskDirection.ALL -> "全部方向"
                        BackupTaskDirection.DOWNLOAD -> "下载"
                        BackupTaskDirection.UPLOAD -> "上传"
                    },
                    { onAction(BackupUiAction.SelectTaskDirection(direction)) },
                    Modifier.testTag("backup-tasks-direction-${direction.name}"),
                    primary = state.taskDirection == direction,
                )
            }
            HandheldButton("清除已完成", { onAction(BackupUiAction.ClearCompletedTasks) }, Modifier.testTag("backup-tasks-clear"), primary = false)
        }
        ComposableSingletonsBackupScreenKt.backupScreenPathLambda()
        val shown = state.tasks.filter { it.matches(state.tasksFilter, state.taskDirection) }
        if (shown.isEmpty()) BackupBody("暂无传输任务。", muted = true)
        shown.forEach { task ->
            val taskState = task.task.state
            BackupTaskCard(
                task = task,
                busy = state.controllingTask != null,
                focus = focus,
                // The card's install button sends RETRY and its launch button RESUME; for a
                // download waiting for a container and a finished restore they mean the picker and
                // the launch instead.
                onAction = { action ->
                    when {
                        action == BackupTaskAction.RETRY && taskState is TransferTaskState.Waiting &&
                            taskState.reason == TransferWaitReason.USER_CONFIRMATION ->
                            backupTaskPickerAction(onAction, task, task.displayName ?: task.task.gameId.value)
                        action == BackupTaskAction.RESUME && taskState is TransferTaskState.Succeeded ->
                            backupTaskLaunchAction(onAction, task)
                        else -> backupTaskControlAction(onAction, task, action)
                    }
                },
                onDelete = { backupTaskDeleteAction(null, onAction, task) },
            )
        }
    }
}

@Composable
private fun BackupDialogs(
    state: BackupUiState,
    focus: dev.obnofen.core.designsystem.HandheldFocusCoordinator,
    onAction: (BackupUiAction) -> Unit,
    onCatalogSearch: suspend (String) -> List<CatalogGameEntry>,
) {
    if (state.loginDialogVisible) {
        WinnsLoginDialog(
            busy = state.accountOperationInFlight,
            onDismissRequest = { onAction(BackupUiAction.DismissWinnsLogin) },
            onSubmit = { onAction(BackupUiAction.SubmitWinnsLogin(it)) },
        )
    }
    if (state.baiduUnlinkConfirmationVisible) {
        HandheldConfirmationDialog(
            title = "解绑百度账号",
            message = "解绑后将无法上传或恢复百度网盘中的游戏归档，已上传的文件不会被删除。",
            confirmText = "解绑",
            onConfirm = { onAction(BackupUiAction.ConfirmBaiduUnlink) },
            onDismiss = { onAction(BackupUiAction.CancelBaiduUnlink) },
            busy = state.accountOperationInFlight,
        )
    }
    state.deleteConfirmationGameId?.let { gameId ->
        val title = state.archivedGames.firstOrNull { it.gameId == gameId }?.title ?: gameId.value
        HandheldConfirmationDialog(
            title = "删除云端归档",
            message = "将从百度网盘删除「$title」的云端归档，本机文件不受影响。",
            confirmText = "删除",
            onConfirm = { onAction(BackupUiAction.ConfirmDeleteArchive(gameId)) },
            onDismiss = { onAction(BackupUiAction.CancelDeleteArchive) },
            busy = state.controllingArchiveGameId != null,
        )
    }
    state.archiveUploadDecisionGameId?.let { gameId ->
        ArchiveUploadDecisionDialog(
            gameTitle = state.localGameArchiveCandidates.firstOrNull { it.gameId == gameId }?.title ?: gameId.value,
            preview = state.archiveMovePreview,
            busy = state.archiveUploadDecisionLoading || state.requestingArchiveUploadGameId != null,
            onMove = { onAction(BackupUiAction.ConfirmArchiveUploadMove) },
            onKeep = { onAction(BackupUiAction.ConfirmArchiveUploadKeep) },
            onDismiss = { onAction(BackupUiAction.CancelArchiveUploadDecision) },
        )
    }
    state.pendingBaiduFileDelete?.let { file ->
        BaiduUserFileDeleteDialog(
            file = file,
            busy = state.deletingBaiduUserFile,
            onConfirm = { onAction(BackupUiAction.ConfirmDeleteBaiduUserFile) },
            onCancel = { onAction(BackupUiAction.CancelDeleteBaiduUserFile) },
        )
    }
    if (state.containerPickerVisible) {
        CommunityContainerPickerDialog(
            gameTitle = state.containerPickerGameTitle,
            containers = state.availableContainers,
            isPreDownload = state.containerPickerPendingTaskId == null,
            busy = false,
            onDismissRequest = { onAction(BackupUiAction.CloseContainerPicker) },
            onConfirm = { containerId, title, gameId ->
                onAction(BackupUiAction.ConfirmContainerSelection(containerId, title, gameId))
            },
            onSearchCatalog = onCatalogSearch,
            focus = focus,
        )
    }
}
