/*
 * Shows the current cloud folder as a path header with a refresh button, an optional toolbar, and
 * either a message box or a four-column grid of file cards. It routes every D-pad move between
 * those parts, the library tabs, the side rail and the footer by hand. BaiduUserFilesPanel holds a
 * flag that says focus must come back to the files once a navigation, refresh or deletion has
 * finished reloading the list. It wraps the grid in a key on the current directory.
 * BaiduUserDirectoryGrid builds the toolbar from the state, owns the scroll state and the last
 * focused card index, and restores focus in a LaunchedEffect. BaiduUserGridFileCard draws one
 * entry and maps its keys to move callbacks that the grid supplies. Choices leave the panel only
 * as BackupUiAction values through onAction, or through onRequestDelete.
 */
package dev.obnofen.feature.backup

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.SwitchColorTokens
import dev.obnofen.core.designsystem.handheldFocusTarget
import kotlinx.coroutines.launch

/**
 * The recovery flag is remembered outside the key block, so it survives when a directory change
 * throws away the grid's own remembered state. A flag armed just before the change is therefore
 * still seen by the new grid. enterFromTabs is written by the grid on every successful
 * composition, so the caller always calls the current closure.
 */
@Composable
fun BaiduUserFilesPanel(
    state: BackupUiState,
    focus: HandheldFocusCoordinator,
    returnToRail: () -> Unit,
    onMoveUpToTabs: () -> Unit,
    onMoveDownToFooter: () -> Unit,
    enterFromTabs: MutableState<() -> Unit>,
    onAction: (BackupUiAction) -> Unit,
    onRequestDelete: (BaiduUserFileItem) -> Unit,
    deleting: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // True means the next settled listing should put focus back on the files. The grid clears it
    // through onFocusRecovered after it has tried.
    var recoverFocusAfterDirectoryLoad by remember { mutableStateOf(false) }
    // Recovery is armed only in keyboard input mode, both here and in the onAction wrapper below.
    val inputModeManager = LocalInputModeManager.current
    // A deleted file's card takes the focus with it: once the deletion and the listing after it end, focus returns
    // to the files as after a directory load.
    LaunchedEffect(deleting) { if (deleting && inputModeManager.inputMode == InputMode.Keyboard) recoverFocusAfterDirectoryLoad = true }
    // The grid's remembered state is reset whenever the directory changes.
    key(state.baiduUserFilesCurrentDir) {
        BaiduUserDirectoryGrid(
            state = state,
            focus = focus,
            returnToRail = returnToRail,
            onMoveUpToTabs = onMoveUpToTabs,
            onMoveDownToFooter = onMoveDownToFooter,
            enterFromTabs = enterFromTabs,
            onAction = { action ->
                val shouldRecoverFocus = action is BackupUiAction.NavigateBaiduUserDirectory ||
                    action == BackupUiAction.NavigateBaiduUserDirectoryUp ||
                    action == BackupUiAction.RefreshBaiduUserFiles
                if (shouldRecoverFocus && inputModeManager.inputMode == InputMode.Keyboard) {
                    // Only the three actions that reload the listing change the flag. Arming it
                    // here, before onAction runs, means the request is already set when the key
                    // block recreates the grid for the new directory.
                    recoverFocusAfterDirectoryLoad = true
                } else if (shouldRecoverFocus) {
                    // Under touch, a reload disarms any pending request, so recovery armed earlier
                    // by a deletion in keyboard mode does not fire later. Every other action
                    // passes through and leaves the flag as it is.
                    recoverFocusAfterDirectoryLoad = false
                }
                onAction(action)
            },
            onRequestDelete = onRequestDelete,
            deleting = deleting,
            recoverDirectoryFocus = recoverFocusAfterDirectoryLoad,
            onFocusRecovered = { recoverFocusAfterDirectoryLoad = false },
            modifier = modifier,
        )
    }
}

/**
 * Everything remembered here is reset for each directory: the scroll position, the coroutine scope
 * and the remembered card index. toolbarActions is rebuilt on every recomposition, so the local
 * focus helpers and key handlers always read the current buttons and state.
 */
@Composable
private fun BaiduUserDirectoryGrid(
    state: BackupUiState,
    focus: HandheldFocusCoordinator,
    returnToRail: () -> Unit,
    onMoveUpToTabs: () -> Unit,
    onMoveDownToFooter: () -> Unit,
    enterFromTabs: MutableState<() -> Unit>,
    onAction: (BackupUiAction) -> Unit,
    onRequestDelete: (BaiduUserFileItem) -> Unit,
    deleting: Boolean,
    recoverDirectoryFocus: Boolean,
    onFocusRecovered: () -> Unit,
    modifier: Modifier,
) {
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // Index of the card that last had focus or was last targeted. It starts at 0 for a new
    // directory and is clamped before use, because the list may have shrunk since it was stored.
    var focusedFileIndex by remember { mutableStateOf(0) }
    // While a scan runs or any file is installing, the toolbar buttons, the refresh button and the
    // delete buttons are all disabled.
    val canManageFiles = !state.isScanningBaiduUserFiles && state.installingBaiduUserFile == null
    val selectedFile = state.selectedBaiduUserFile
    // The order matters, because focus coming from above lands on the first enabled button. With a
    // selection inside a subfolder the order is download, install-this-folder, up. At the root
    // with no selection the list is empty and no toolbar row is drawn.
    val toolbarActions = buildList {
        if (selectedFile != null) {
            // The download button exists only while a file is selected, and it is then the primary
            // one.
            add(
                UserFileToolbarAction(
                    focusId = BAIDU_USER_DOWNLOAD_FOCUS,
                    label = "下载安装",
                    enabled = canManageFiles,
                    primary = true,
                    onClick = { onAction(BackupUiAction.OpenContainerPickerForDownload(selectedFile)) },
                ),
            )
        }
        // The folder-wide install and up buttons exist only below the root, that is when the
        // current directory is neither null nor blank.
        if (!state.baiduUserFilesCurrentDir.isNullOrBlank()) {
            // Install-this-folder is disabled on an empty folder and is primary only when nothing
            // is selected, so at most one button is primary.
            add(
                UserFileToolbarAction(
                    focusId = BAIDU_USER_INSTALL_DIR_FOCUS,
                    label = "安装此目录",
                    enabled = canManageFiles && state.baiduUserFiles.isNotEmpty(),
                    primary = selectedFile == null,
                    onClick = { onAction(BackupUiAction.OpenContainerPickerForCurrentDirectory) },
                ),
            )
            add(
                UserFileToolbarAction(
                    focusId = BAIDU_USER_UP_FOCUS,
                    label = "上一级",
                    enabled = canManageFiles,
                    primary = false,
                    onClick = { onAction(BackupUiAction.NavigateBaiduUserDirectoryUp) },
                ),
            )
        }
    }
    // Clamps the index into the list, so 7 on a 5-item list targets 4, and records it. It then
    // scrolls the grid to that card, waits one frame, and only then requests focus. It returns at
    // once on an empty list.
    fun requestFileFocus(index: Int) {
        if (state.baiduUserFiles.isEmpty()) return
        val targetIndex = index.coerceIn(0, state.baiduUserFiles.lastIndex)
        val targetFocusId = baiduUserFileFocus(state.baiduUserFiles[targetIndex].fileId)
        focusedFileIndex = targetIndex
        scope.launch {
            gridState.scrollToItem(targetIndex)
            // A card scrolled in from off-screen may not be composed until the next frame, so the
            // focus request waits for it.
            withFrameNanos { }
            focus.requestFocus(targetFocusId)
        }
    }

    // Targets the first enabled toolbar button, or the refresh button when none is enabled. If
    // that request reports failure, focus moves up to the tabs instead.
    fun focusToolbar() {
        val targetId = toolbarActions.firstOrNull { it.enabled }?.focusId ?: BAIDU_USER_REFRESH_FOCUS
        if (!focus.requestFocus(targetId)) onMoveUpToTabs()
    }

    // These conditions are exactly the ones under which the grid is drawn below. Otherwise the
    // message box, which carries BACKUP_CONTENT_FOCUS, is the target.
    fun focusFiles() {
        if (
            state.baiduUserFiles.isNotEmpty() &&
            !state.isScanningBaiduUserFiles &&
            !state.baiduUserFilesUnavailable
        ) {
            requestFileFocus(focusedFileIndex)
        } else {
            focus.requestFocus(BACKUP_CONTENT_FOCUS)
        }
    }

    // Down from the library tabs: the first enabled toolbar button, else the files (or the message box).
    SideEffect { enterFromTabs.value = { toolbarActions.firstOrNull { it.enabled }?.let { focus.requestFocus(it.focusId) } ?: focusFiles() } }

    // The keys are the flag, scan status, the file list and deleting, so the effect runs again
    // each time a listing or a deletion settles.
    LaunchedEffect(recoverDirectoryFocus, state.isScanningBaiduUserFiles, state.baiduUserFiles, deleting) {
        // Nothing is done while a scan or a deletion runs. The effect reruns when it ends.
        if (!recoverDirectoryFocus || state.isScanningBaiduUserFiles || deleting) return@LaunchedEffect

        // Picks the target in this order: the remembered card when files are shown; otherwise the
        // first enabled toolbar button; then refresh when file actions are allowed; then the
        // message box.
        val targetId = when {
            !state.baiduUserFilesUnavailable && state.baiduUserFiles.isNotEmpty() -> {
                // Clamping matters after a deletion. If card 9 was focused and the list is now 9
                // long, focus goes to card 8.
                focusedFileIndex = focusedFileIndex.coerceIn(0, state.baiduUserFiles.lastIndex)
                gridState.scrollToItem(focusedFileIndex)
                baiduUserFileFocus(state.baiduUserFiles[focusedFileIndex].fileId)
            }

            else -> toolbarActions.firstOrNull { it.enabled }?.focusId
                ?: if (canManageFiles) BAIDU_USER_REFRESH_FOCUS else BACKUP_CONTENT_FOCUS
        }
        // The target may be composed a frame or two after the state changes, so up to three frames
        // are tried. The flag is cleared on success and also after three failures, so a target
        // that never appears does not leave the request pending.
        repeat(3) {
            withFrameNanos { }
            if (focus.requestFocus(targetId)) {
                onFocusRecovered()
                return@LaunchedEffect
            }
        }
        onFocusRecovered()
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Header row holding the path, the item count and the refresh button.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("📁", fontSize = 17.sp)
                // At the root the path ends at the fixed prefix. Inside a subfolder the relative
                // directory and a slash are added, so "A/B" shows as the prefix followed by A/B/.
                val suffix = if (state.baiduUserFilesCurrentDir.isNullOrBlank()) "" else "${state.baiduUserFilesCurrentDir}/"
                Text(
                    text = "/apps/WinNS/$suffix",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Counts every entry in the current listing, folders included.
                Text(
                    "${state.baiduUserFiles.size} 项",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The refresh button sets its focus moves itself and consumes them, so the default
                // traversal never moves focus away from it.
                IconButton(
                    onClick = { onAction(BackupUiAction.RefreshBaiduUserFiles) },
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("backup-baidu-refresh")
                        .semantics { contentDescription = "刷新" }
                        .handheldFocusTarget(BAIDU_USER_REFRESH_FOCUS, focus)
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            val native = event.nativeKeyEvent
                            // Each key is matched by its Compose Key or by its native key code, so
                            // input that reports either form is handled.
                            val isLeft = event.key == Key.DirectionLeft || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT
                            val isUp = event.key == Key.DirectionUp || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP
                            val isDown = event.key == Key.DirectionDown || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN
                            val isActivate = event.key in listOf(Key.DirectionCenter, Key.Enter, Key.ButtonA, Key.Spacebar) ||
                                native.keyCode in listOf(
                                    AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                                    AndroidKeyEvent.KEYCODE_ENTER,
                                    AndroidKeyEvent.KEYCODE_BUTTON_A,
                                )
                            when {
                                isLeft -> { returnToRail(); true }
                                // Up goes to the toolbar only when buttons exist and file actions
                                // are allowed. During a scan or an install it skips to the tabs.
                                isUp -> { if (toolbarActions.isNotEmpty() && canManageFiles) focusToolbar() else onMoveUpToTabs(); true }
                                isDown -> { focusFiles(); true }
                                // Activation is always consumed, but it refreshes only when file
                                // actions are allowed.
                                isActivate -> { if (canManageFiles) onAction(BackupUiAction.RefreshBaiduUserFiles); true }
                                else -> false
                            }
                        },
                    enabled = canManageFiles,
                ) {
                    // While scanning, the spinner replaces the refresh glyph; the button is
                    // disabled then as well.
                    if (state.isScanningBaiduUserFiles) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text("↻",
                            color = if (canManageFiles) MaterialTheme.colorScheme.onSurfaceVariant
                            else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                            fontSize = 25.sp)
                    }
                }
            }

            if (toolbarActions.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("backup-baidu-file-toolbar"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // index is the button's position in toolbarActions and is used to step to its
                    // neighbours.
                    toolbarActions.forEachIndexed { index, item ->
                        HandheldButton(
                            item.label,
                            item.onClick,
                            modifier = Modifier
                                .weight(1f)
                                .handheldFocusTarget(item.focusId, focus)
                                .onPreviewKeyEvent { event ->
                                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                    val native = event.nativeKeyEvent
                                    val isLeft = event.key == Key.DirectionLeft || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT
                                    val isRight = event.key == Key.DirectionRight || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_RIGHT
                                    val isUp = event.key == Key.DirectionUp || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP
                                    val isDown = event.key == Key.DirectionDown || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN
                                    when {
                                        // At index 0, or when the request for the previous button
                                        // fails, focus returns to the rail.
                                        isLeft -> { if (index == 0 || !focus.requestFocus(toolbarActions[(index - 1).coerceAtLeast(0)].focusId)) returnToRail(); true }
                                        // Right on the last button is consumed without moving, so
                                        // focus cannot leave the row to the right.
                                        isRight -> { if (index < toolbarActions.lastIndex) focus.requestFocus(toolbarActions[index + 1].focusId); true }
                                        isUp -> { onMoveUpToTabs(); true }
                                        // Down goes to the cards, or to the message box when no
                                        // cards are drawn.
                                        isDown -> { focusFiles(); true }
                                        else -> false
                                    }
                                },
                            enabled = item.enabled,
                            primary = item.primary,
                        )
                    }
                }
            }

            // The first matching case wins. A running scan outranks an unreadable listing, which
            // outranks the two empty texts. The empty subfolder text points at the up button, and
            // the root text says where archives belong. Null means the grid is drawn.
            val unavailableMessage = when {
                state.isScanningBaiduUserFiles -> "正在扫描百度网盘自存目录中的游戏文件…"
                state.baiduUserFilesUnavailable -> "暂时无法读取这个网盘目录。请检查连接后刷新；已有文件未被删除。"
                state.baiduUserFiles.isEmpty() && !state.baiduUserFilesCurrentDir.isNullOrBlank() -> "当前文件夹为空。点击“上一级”可返回上级目录。"
                state.baiduUserFiles.isEmpty() -> "将游戏压缩包（.zip / .7z / .rar）或分类文件夹保存到百度网盘“我的应用数据 / WinNS”，刷新后即可选择下载安装。"
                else -> null
            }
            // The message box and the grid replace each other. The let block yields a non-null
            // Unit, so the Elvis branch draws the grid only when no message applies. Both take the
            // remaining height through weight(1f).
            unavailableMessage?.let { message ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .testTag("backup-baidu-files-message")
                        .handheldFocusTarget(BACKUP_CONTENT_FOCUS, focus)
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            val native = event.nativeKeyEvent
                            // The message box holds the fallback target used by focusFiles and by
                            // focus recovery. There are no cards below it, so Down leaves for the
                            // footer.
                            when {
                                event.key == Key.DirectionLeft || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT -> { returnToRail(); true }
                                // Unlike the refresh button, Up here ignores canManageFiles.
                                // focusToolbar itself falls back to the tabs when its request
                                // fails.
                                event.key == Key.DirectionUp || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP -> { if (toolbarActions.isNotEmpty()) focusToolbar() else onMoveUpToTabs(); true }
                                event.key == Key.DirectionDown || native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN -> { onMoveDownToFooter(); true }
                                else -> false
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = message,
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (state.baiduUserFilesUnavailable) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
            } ?: LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .testTag("backup-baidu-files-grid"),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by fileId, the same id that names each card's focus target.
                // Movement assumes the four fixed columns. Left from the first column (index % 4
                // == 0) returns to the rail, and Up from the first row goes to the toolbar. Right
                // wraps from the end of a row to the next row. With 10 files, Down from card 6
                // targets 10, which is clamped to 9, while cards 8 and 9 in the last row leave for
                // the footer.
                itemsIndexed(
                    items = state.baiduUserFiles,
                    key = { _, item -> item.fileId },
                ) { index, item ->
                    BaiduUserGridFileCard(
                        item = item,
                        isSelected = state.selectedBaiduUserFile?.fileId == item.fileId,
                        isInstalling = state.installingBaiduUserFile?.fileId == item.fileId,
                        installProgress = state.installBaiduUserFileProgress,
                        installStep = state.installBaiduUserFileStep.orEmpty(),
                        deleteEnabled = canManageFiles && !deleting,
                        onRequestDelete = { onRequestDelete(item) },
                        focus = focus,
                        onFocused = { focusedFileIndex = index },
                        onMoveLeft = { if (index % 4 == 0) returnToRail() else requestFileFocus(index - 1) },
                        onMoveRight = { if (index < state.baiduUserFiles.lastIndex) requestFileFocus(index + 1) },
                        onMoveUp = { if (index < 4) focusToolbar() else requestFileFocus(index - 4) },
                        onMoveDown = {
                            if (index / 4 < state.baiduUserFiles.lastIndex / 4) requestFileFocus(index + 4) else onMoveDownToFooter()
                        },
                        onClick = {
                            if (item.isDirectory) {
                                // Opening a folder sends a navigation action, which the panel's
                                // wrapper also treats as a reload for focus recovery. A file
                                // instead sends a selection action.
                                onAction(BackupUiAction.NavigateBaiduUserDirectory(item.relativePath))
                            } else {
                                onAction(BackupUiAction.SelectBaiduUserFile(item))
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * The card keeps two focus flags. isFocused is true when the card or its delete button holds
 * focus, and drives the highlight. directFocus is true only when the card itself holds focus, so
 * activation keys pressed on the delete button pass through to that button.
 */
@Composable
private fun BaiduUserGridFileCard(
    item: BaiduUserFileItem,
    isSelected: Boolean,
    isInstalling: Boolean,
    installProgress: Float,
    installStep: String,
    deleteEnabled: Boolean,
    onRequestDelete: () -> Unit,
    focus: HandheldFocusCoordinator,
    onFocused: () -> Unit,
    onMoveLeft: () -> Unit,
    onMoveRight: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onClick: () -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    var directFocus by remember { mutableStateOf(false) }
    // Same id the grid uses in requestFileFocus and in recovery, so those requests reach this
    // card.
    val focusId = baiduUserFileFocus(item.fileId)

    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(132.dp)
            .testTag("backup-baidu-file-${item.fileId}")
            .handheldFocusTarget(focusId, focus) { onFocused() }
            .onFocusChanged {
                // hasFocus also counts a focused descendant, so the card stays highlighted while
                // its delete button is focused.
                isFocused = it.hasFocus
                directFocus = it.isFocused
            }
            .onPreviewKeyEvent { event ->
                val isActivate = event.key in listOf(Key.DirectionCenter, Key.Enter, Key.ButtonA, Key.Spacebar) ||
                    event.nativeKeyEvent.keyCode in listOf(
                        AndroidKeyEvent.KEYCODE_BUTTON_A,
                        AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                        AndroidKeyEvent.KEYCODE_ENTER,
                    )
                // The release of an activation the press acted on is consumed too: the Surface's clickable would click
                // again on it, and a file's selection would toggle back.
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent isActivate && directFocus
                // Direction keys are always consumed and handed to the grid's callbacks, which
                // decide between moving to another card and leaving the grid.
                val isLeft = event.key == Key.DirectionLeft || event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT
                val isRight = event.key == Key.DirectionRight || event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_RIGHT
                val isUp = event.key == Key.DirectionUp || event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP
                val isDown = event.key == Key.DirectionDown || event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN
                when {
                    isLeft -> { onMoveLeft(); true }
                    isRight -> { onMoveRight(); true }
                    isUp -> { onMoveUp(); true }
                    isDown -> { onMoveDown(); true }
                    // The delete key asks for deletion only on the first press, when repeatCount
                    // is 0, so holding it does not send several requests. It is consumed even when
                    // deletion is disabled.
                    event.key == Key.Delete || event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_FORWARD_DEL -> {
                        if (deleteEnabled && event.nativeKeyEvent.repeatCount == 0) onRequestDelete()
                        true
                    }
                    isActivate -> {
                        // With focus on the delete button, this returns false, so the press
                        // reaches that button's own handler instead of opening the card.
                        if (directFocus) onClick()
                        directFocus
                    }
                    else -> false
                }
            },
        shape = RoundedCornerShape(8.dp),
        color = when {
            // Focus outranks selection for both the fill and the border.
            isFocused -> MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)
            isSelected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
            else -> MaterialTheme.colorScheme.surface
        },
        border = BorderStroke(
            width = if (isFocused || isSelected) 2.dp else 1.dp,
            color = when {
                isFocused -> SwitchColorTokens.neonBlue
                isSelected -> MaterialTheme.colorScheme.primary
                else -> MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
            },
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(9.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // A folder, archive or plain-file glyph, tested in that order.
                Text(
                    text = when {
                        item.isDirectory -> "📁"
                        item.isArchive -> "📦"
                        else -> "📄"
                    },
                    fontSize = 21.sp,
                )
                // The selected badge outranks the folder hint. The text is empty otherwise, but
                // its weight still pushes the delete button to the right edge.
                Text(
                    text = when {
                        isSelected -> "✓ 选中"
                        item.isDirectory -> "进入 ›"
                        else -> ""
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                IconButton(
                    onClick = onRequestDelete,
                    enabled = deleteEnabled,
                    modifier = Modifier
                        .size(36.dp)
                        .testTag("backup-baidu-file-delete-${item.fileId}")
                        .semantics { contentDescription = "删除${item.fileName}" }
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent event.key == Key.Enter || event.key == Key.DirectionCenter
                            // Only Enter and center activate this button, and their releases are
                            // consumed as well. Deletion is requested only when it is enabled.
                            if (event.key == Key.Enter || event.key == Key.DirectionCenter) {
                                if (deleteEnabled) onRequestDelete()
                                true
                            } else {
                                false
                            }
                        },
                ) {
                    Text(
                        "🗑",
                        color = if (deleteEnabled) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                        fontSize = 17.sp,
                    )
                }
            }
            Text(
                text = item.fileName,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Only the card whose fileId matches the installing item shows progress. It uses the
            // shared progress and step from the state, with a generic text when the step is blank.
            if (isInstalling) {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    LinearProgressIndicator(
                        progress = { installProgress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        color = MaterialTheme.colorScheme.primary,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant,
                    )
                    Text(
                        text = installStep.ifBlank { "正在安装…" },
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                // Files show a size formatted by formatBackupBytes; folders show a fixed label
                // instead.
                Text(
                    text = if (item.isDirectory) "文件夹" else formatBackupBytes(item.sizeBytes),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}
