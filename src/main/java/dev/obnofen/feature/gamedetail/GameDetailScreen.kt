/*
 * Renders a controller-driven game detail page from a GameDetailUiState and sends every user
 * intent back through the single onAction callback. GameDetailScreen chooses one body: the config
 * options view, which replaces the whole screen, a loading spinner, a missing-game message, or
 * DetailContent. It then adds the delete dialog and a bottom action bar. Gamepad buttons reach the
 * same actions through gameDetailControllerShortcuts, a preview key handler on the root column
 * that sees key events before focused children do. DetailContent requests initial focus on the
 * launch button, then shows cover and catalog metadata on the left and actions plus runtime
 * details on the right.
 */
package dev.obnofen.feature.gamedetail

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.AsyncGameImage
import dev.obnofen.core.designsystem.HandheldActionBar
import dev.obnofen.core.designsystem.HandheldActionCommand
import dev.obnofen.core.designsystem.HandheldActionDensity
import dev.obnofen.core.designsystem.HandheldActionHint
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldLoadingIndicator
import dev.obnofen.core.designsystem.HandheldShellMetrics
import dev.obnofen.core.designsystem.RequestInitialHandheldFocus
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.core.designsystem.rememberHandheldFocusCoordinator
import dev.obnofen.core.domain.LibraryGameKind
import dev.obnofen.input.controller.FocusId

/**
 * Shared by RequestInitialHandheldFocus and the launch button's handheldFocusTarget in
 * DetailContent. Both must use this same id, or the initial focus request has no matching target.
 */
private val launchFocus = FocusId("game-detail/launch")

@Composable
fun GameDetailScreen(state: GameDetailUiState, onAction: (GameDetailUiAction) -> Unit) {
    // The early return skips everything below, including the root column that carries the shortcut
    // modifier and the action bar. While options are visible, GameDetailConfigOptions owns all
    // input.
    if (state.optionsVisible) {
        GameDetailConfigOptions(state, onAction)
        return
    }
    // The preview key handler is attached at the root, so it sees every key event meant for a
    // focused descendant and can consume it first. The modifier is rebuilt on each recomposition,
    // so the handler reads the current state rather than a stale one.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("obnofen-screen-game-detail")
            .background(MaterialTheme.colorScheme.background)
            .gameDetailControllerShortcuts(state, onAction),
    ) {
        Text(
            "游戏详情",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Normal,
            modifier = Modifier.padding(horizontal = HandheldShellMetrics.horizontalInset, vertical = 10.dp),
        )
        // Loading is checked before the null game, so a null game during loading shows the spinner
        // instead of the not-found text. weight(1f) makes each body fill the space between the
        // title and the action bar.
        if (state.loading) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                HandheldLoadingIndicator()
            }
        } else if (state.game == null) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("所选游戏或电脑已经不存在", color = MaterialTheme.colorScheme.error)
            }
        } else {
            DetailContent(state = state, onAction = onAction, modifier = Modifier.weight(1f))
        }
        // The dialog needs both the flag and a game. If the game turns null while the flag is set,
        // the dialog vanishes without sending DeleteDialogDismissed.
        if (state.deleteDialogVisible && state.game != null) {
            DeleteGameDialog(
                gameTitle = state.game.title,
                isDeleting = state.isDeleting,
                onConfirm = { mode -> onAction(GameDetailUiAction.ConfirmDelete(mode)) },
                onDismissRequest = { onAction(GameDetailUiAction.DeleteDialogDismissed) },
            )
        }
        // The hints mirror the shortcut keys handled below. B (Back) and + (advanced settings) are
        // always enabled, and the rest need a game. These enabled rules differ from the on-screen
        // buttons. Here delete is blocked only by isDeleting, while the button in DetailContent is
        // also blocked while launching. The favorite hint's selected value is null when there is
        // no game.
        HandheldActionBar(
            actions = listOf(
                HandheldActionCommand(
                    HandheldActionHint("B", "返回"),
                    { onAction(GameDetailUiAction.Back) },
                    density = HandheldActionDensity.COMPACT,
                ),
                HandheldActionCommand(
                    HandheldActionHint("Y", if (state.game?.favorite == true) "取消收藏" else "收藏"),
                    { onAction(GameDetailUiAction.FavoriteToggled) },
                    enabled = state.game != null,
                    selected = state.game?.favorite,
                    density = HandheldActionDensity.COMPACT,
                ),
                HandheldActionCommand(
                    HandheldActionHint("X", "运行配置"),
                    { onAction(GameDetailUiAction.OptionsRequested) },
                    enabled = state.game != null,
                    density = HandheldActionDensity.COMPACT,
                ),
                HandheldActionCommand(
                    HandheldActionHint("+", "高级设置"),
                    { onAction(GameDetailUiAction.AdvancedSettingsRequested) },
                    density = HandheldActionDensity.COMPACT,
                ),
                HandheldActionCommand(
                    HandheldActionHint("－", "删除"),
                    { onAction(GameDetailUiAction.DeleteRequested) },
                    enabled = state.game != null && !state.isDeleting,
                    density = HandheldActionDensity.COMPACT,
                ),
                HandheldActionCommand(
                    HandheldActionHint("A", if (state.launching) "启动中" else "启动"),
                    { onAction(GameDetailUiAction.Launch) },
                    enabled = state.game != null && !state.launching && !state.isDeleting,
                    selected = true,
                    density = HandheldActionDensity.COMPACT,
                ),
            ),
        )
    }
}


/**
 * 详情页主体：左侧为封面与元数据，右侧为操作按钮与运行环境信息。
 */
@Composable
private fun DetailContent(
    state: GameDetailUiState,
    onAction: (GameDetailUiAction) -> Unit,
    modifier: Modifier,
) {
    // GameDetailScreen only calls DetailContent when state.game is non-null. Called any other way,
    // checkNotNull throws IllegalStateException.
    val game = checkNotNull(state.game)
    // Can be null. In that case every metadata section on the left is skipped and the cover falls
    // back to the library's own coverUrl.
    val metadata = state.catalogEntry
    // The launch button takes controller focus once the game shows, so the screen's shortcuts
    // reach it.
    val focusCoordinator = rememberHandheldFocusCoordinator()
    RequestInitialHandheldFocus(launchFocus, focusCoordinator)
    Row(
        modifier = modifier.fillMaxSize().padding(horizontal = HandheldShellMetrics.horizontalInset, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 0.48/0.52 weights split the row width left after the 20dp gap. Each column scrolls
        // on its own with a separate scroll state.
        Column(
            modifier = Modifier.weight(0.48f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // 封面图显示在左侧（优先 metadata cover_url → banner → library 原始 coverUrl）。
            val coverDisplayUrl = metadata?.coverUrl?.takeIf { it.isNotBlank() }
                ?: metadata?.bannerUrl?.takeIf { it.isNotBlank() }
                ?: game.coverUrl.orEmpty()
            // Blank URLs count as missing in the fallback chain. For example, coverUrl "" with
            // bannerUrl "b.png" gives "b.png". With no metadata and a null game.coverUrl, the
            // model is an empty string.
            Box(
                modifier = Modifier.fillMaxWidth().height(135.dp).clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            ) {
                AsyncGameImage(
                    model = coverDisplayUrl,
                    contentDescription = game.title,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The trailing content shows the title's first character uppercased, e.g.
                    // "portal" becomes "P". An empty title yields empty text.
                    Text(
                        text = game.title.take(1).uppercase(),
                        modifier = Modifier.align(Alignment.Center),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
            }
            // 若 metadata 存在，在左侧补充横向截图条带、摘要与信息面板。
            if (metadata != null) {
                // Blank URLs are removed before the emptiness check, so a list of only blank
                // strings hides the strip entirely. take(5) then caps the thumbnails, e.g. eight
                // screenshots show the first five.
                val screenshots = metadata.screenshotUrls.filter { it.isNotBlank() }
                if (screenshots.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        screenshots.take(5).forEach { shotUrl ->
                            Box(
                                modifier = Modifier.width(116.dp).height(65.dp).clip(RoundedCornerShape(4.dp))
                                    .background(MaterialTheme.colorScheme.surfaceVariant),
                            ) {
                                AsyncGameImage(
                                    model = shotUrl,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                        }
                    }
                }
                // 摘要固定最多显示 4 行，避免撑破页面高度。
                if (metadata.summary.isNotBlank()) {
                    Text(
                        text = metadata.summary,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)).padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Shows the row when either part is present; a rating of zero or below counts
                    // as absent. Example: desc "Very Positive" with rating 8.46 gives "Very
                    // Positive · 8.5 分". Rating alone gives "8.5 分", with no leading separator
                    // thanks to the isNotEmpty check. String.format uses the default locale, so
                    // the decimal mark follows the device locale.
                    if (metadata.rating > 0.0 || metadata.reviewScoreDesc.isNotBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "玩家评测",
                                modifier = Modifier.width(68.dp),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            val scoreText = buildString {
                                if (metadata.reviewScoreDesc.isNotBlank()) {
                                    append(metadata.reviewScoreDesc)
                                }
                                if (metadata.rating > 0.0) {
                                    if (isNotEmpty()) append(" · ")
                                    append("%.1f".format(metadata.rating))
                                    append(" 分")
                                }
                            }
                            Text(
                                text = scoreText,
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFFF59E0B),
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // Genres are joined as given, without filtering blanks. ["RPG", "Action"]
                    // becomes "RPG · Action", clipped to one line with an ellipsis.
                    if (metadata.genres.isNotEmpty()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "类型标签",
                                modifier = Modifier.width(68.dp),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(
                                text = metadata.genres.joinToString(" · "),
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // Like the other info rows, this shows only for a non-blank value. The fixed
                    // 68dp label width keeps the values aligned in one column across rows.
                    if (metadata.developer.isNotBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "开发商",
                                modifier = Modifier.width(68.dp),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(
                                text = metadata.developer,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The release date is shown verbatim and, unlike genres and developer, has no
                    // maxLines limit, so a long value can wrap.
                    if (metadata.releaseDate.isNotBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "发售日期",
                                modifier = Modifier.width(68.dp),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(
                                text = metadata.releaseDate,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }

        Column(
            modifier = Modifier.weight(0.52f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = game.title,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The badge text depends only on whether kind is SHORTCUT. Every other kind,
                // CONTAINER_DESKTOP included, gets the desktop-environment label.
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFF10B981).copy(alpha = 0.18f))
                        .border(1.dp, Color(0xFF10B981), RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    Text(
                        text = if (game.kind == LibraryGameKind.SHORTCUT) "已安装到本地" else "电脑桌面环境",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF10B981),
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The favorite badge shows for game.favorite and updates with the Y toggle after
                // the state changes upstream.
                if (game.favorite) {
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(4.dp))
                            .background(Color(0xFFF59E0B).copy(alpha = 0.18f))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    ) {
                        Text("已收藏", style = MaterialTheme.typography.labelSmall, color = Color(0xFFF59E0B), fontWeight = FontWeight.Bold)
                    }
                }
            }
            // 主操作按钮组
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // This is the focus target named by launchFocus. It needs no null-game check
                // because DetailContent only runs with a game. Launch, options and delete buttons
                // are all disabled while launching or deleting.
                HandheldButton(
                    text = if (state.launching) "启动中..." else "A 启动游戏",
                    onClick = { onAction(GameDetailUiAction.Launch) },
                    modifier = Modifier.weight(1.2f).handheldFocusTarget(launchFocus, focusCoordinator),
                    enabled = !state.launching && !state.isDeleting,
                    primary = true,
                )
                // Sends the same OptionsRequested action as the X shortcut and the X hint in the
                // action bar.
                HandheldButton(
                    text = "X 运行配置",
                    onClick = { onAction(GameDetailUiAction.OptionsRequested) },
                    modifier = Modifier.weight(0.9f),
                    enabled = !state.launching && !state.isDeleting,
                    primary = false,
                )
                // The label changes to "..." while deleting. The button only sends
                // DeleteRequested, and the confirmation happens in DeleteGameDialog.
                HandheldButton(
                    text = if (state.isDeleting) "..." else "🗑️ 删除",
                    onClick = { onAction(GameDetailUiAction.DeleteRequested) },
                    modifier = Modifier.weight(0.8f),
                    enabled = !state.launching && !state.isDeleting,
                    primary = false,
                )
            }
            // 辅助入口（每个工具独立一行）
            if (state.auxiliaryTargets.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each tool button sends its own tool.id in LaunchAuxiliaryTarget. These
                    // buttons are disabled only while launching, not while a delete is in
                    // progress.
                    state.auxiliaryTargets.forEach { tool ->
                        HandheldButton(
                            text = "⚙️ 启动：${tool.title}",
                            onClick = { onAction(GameDetailUiAction.LaunchAuxiliaryTarget(tool.id)) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.launching,
                            primary = false,
                        )
                    }
                }
            }

            Spacer(Modifier.height(2.dp))
            // 运行环境面板
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("🖥️ 容器与运行环境", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                // 将 Container-<编号> 格式化为 电脑-<编号>
                val formattedContainerName = state.currentContainerLabel?.replace(Regex("^Container-(\\d+)"), "电脑-$1")
                    ?: if (game.kind == LibraryGameKind.CONTAINER_DESKTOP) "电脑-${game.id.value.removePrefix("winns.container.")}" else "尚未读取容器绑定"
                // A "Container-<digits>" prefix at the start of the label becomes "电脑-<digits>"
                // and the rest is kept, e.g. "Container-12-x" gives "电脑-12-x". Labels that don't
                // match pass through unchanged. With no label, a CONTAINER_DESKTOP game uses its
                // id without the "winns.container." prefix, e.g. "winns.container.7" gives "电脑-7".
                // Any other kind shows the not-read placeholder.
                DetailRow("运行电脑", formattedContainerName)
                DetailRow("运行配置", game.profileLabel)
                DetailRow("可执行入口", game.entryPoint)
                DetailRow("指令架构", game.architecture)
                DetailRow("操作交互", "支持虚拟与实体手柄 · 游戏内映射需实际验证")
                
                Spacer(Modifier.height(4.dp))
                Text("💾 备份与存档管理", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, color = Color(0xFF10B981))
                // The display falls back from the bound title, to the canonical game id, to a
                // not-bound placeholder. The first non-null value wins, even if it is blank.
                DetailRow("存档识别组", state.saveBindingCurrentTitle ?: state.saveBindingCurrentCanonicalGameId ?: "尚未绑定存档规则")
                DetailRow("本地备份", "规则绑定不代表已有备份，请在云盘与备份中查看快照")
                DetailRow("云端备份", "账号、上传与恢复状态请在云盘与备份中查看")
            }

            // The message and the error are independent optional strings, so both can appear
            // together, the message first.
            state.operationMessage?.let { message -> Text(message, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium) }
            state.operationError?.let { error -> Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}


/**
 * Two-column label/value row used by the runtime panel. The label takes about a quarter of the
 * row's width. The value gets the remainder through weight(1f) and is clipped to two lines.
 */
@Composable
private fun DetailRow(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(0.24f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Maps controller buttons to detail actions; back keys are always consumed.
private fun Modifier.gameDetailControllerShortcuts(
    state: GameDetailUiState,
    onAction: (GameDetailUiAction) -> Unit,
): Modifier =
    onPreviewKeyEvent { keyEvent ->
        val nativeKeyCode = keyEvent.nativeKeyEvent.keyCode
        // Back is matched against both Compose keys and native key codes, so a device that reports
        // either form is caught. This branch runs before the state guard, so Back works even with
        // no game or while launching. Both key down and key up are consumed, so the system back
        // handling never sees the press. Back is dispatched only on key up.
        val isBackShortcut = keyEvent.key == Key.ButtonB ||
            keyEvent.key == Key.Back ||
            keyEvent.key == Key.Escape ||
            nativeKeyCode == KeyEvent.KEYCODE_BUTTON_B ||
            nativeKeyCode == KeyEvent.KEYCODE_BACK
        if (isBackShortcut) {
            if (keyEvent.type == KeyEventType.KeyUp) {
                onAction(GameDetailUiAction.Back)
            }
            return@onPreviewKeyEvent true
        }

        // The guard comes first: with no game, or while launching, every non-back key returns
        // false and passes on to focused children. The A button is not mapped here at all and is
        // always left to the focused launch button. isDeleting is not checked, so these shortcuts
        // still dispatch during a delete.
        val action = when {
            state.optionsVisible || state.game == null || state.launching -> null
            keyEvent.key == Key.ButtonX || nativeKeyCode == KeyEvent.KEYCODE_BUTTON_X -> {
                GameDetailUiAction.OptionsRequested
            }
            keyEvent.key == Key.ButtonY || nativeKeyCode == KeyEvent.KEYCODE_BUTTON_Y -> {
                GameDetailUiAction.FavoriteToggled
            }
            keyEvent.key == Key.ButtonStart || nativeKeyCode == KeyEvent.KEYCODE_BUTTON_START -> {
                GameDetailUiAction.AdvancedSettingsRequested
            }
            // Delete is bound to the Compose Minus key or the native SELECT or MINUS codes, so a
            // gamepad's Select button also opens the delete dialog.
            keyEvent.key == Key.Minus ||
                nativeKeyCode == KeyEvent.KEYCODE_BUTTON_SELECT ||
                nativeKeyCode == KeyEvent.KEYCODE_MINUS -> {
                GameDetailUiAction.DeleteRequested
            }
            else -> null
        }
        // An unmapped key returns false so it keeps propagating. For a mapped key, both down and
        // up are consumed but the action fires only on key up. Holding a button therefore triggers
        // one action per release, and auto-repeated down events are swallowed.
        if (action == null) {
            false
        } else {
            if (keyEvent.type == KeyEventType.KeyUp) {
                onAction(action)
            }
            true
        }
    }
