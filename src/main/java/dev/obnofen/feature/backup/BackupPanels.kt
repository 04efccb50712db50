/*
 * Renders the backup screen's Compose panels: the account status section, the Baidu connection
 * section, the OSS save-sync section, and one card per transfer task. None of these composables
 * changes screen state itself. User intent leaves only through the onAction callbacks, as a
 * BackupUiAction, or as a BackupTaskAction from task cards. BackupTaskCard derives its status
 * pill, colors, progress fraction, size line and detail line from the task's stored state and
 * checkpoint, and prefers live telemetry when it carries usable numbers. The label functions at
 * the end map enums to the Chinese texts shown here, and formatBackupBytes formats every byte
 * count in binary units.
 */
package dev.obnofen.feature.backup

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.core.backup.task.TransferStage
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.backup.task.TransferWaitReason
import dev.obnofen.core.designsystem.AsyncGameImage
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldCompactButton
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.SwitchColorTokens
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.input.controller.FocusId
import java.util.Locale
import androidx.compose.foundation.layout.ColumnScope

// Shows the winNS account state and offers sign-in, sign-out and re-authentication.
@Composable
fun WinnsAccountOverview(
    state: WinnsAccountUiState?,
    busy: Boolean,
    onAction: (BackupUiAction) -> Unit,
    actionModifier: Modifier = Modifier,
) {
    // Only SIGNED_IN counts as signed in. A null state and SESSION_EXPIRED both take the login
    // path, so the main button then requests login instead of logout.
    val isSignedIn = state?.status == WinnsAccountStatus.SIGNED_IN
    FocusableBackupPanel(modifier = Modifier.testTag("backup-winns-account")) {
        // A null state means the status has not been read yet, so it is shown as unknown rather
        // than as signed out.
        val statusText = when (state?.status) {
            null -> "未知"
            WinnsAccountStatus.SIGNED_IN -> "已登录"
            WinnsAccountStatus.SESSION_EXPIRED -> "会话已过期"
            WinnsAccountStatus.SIGNED_OUT -> "未登录"
        }
        StatusLine("winNS 账号", statusText)
        // The stored-session line depends only on an expiry timestamp being present, not on
        // status, so an expired session that still has an expiry keeps the line.
        if (state?.expiresAtEpochMillis != null) {
            StatusLine("会话保存", "已加密保存 · 到期后需重新登录")
        }
        BackupBody("账号密码只发送到 winNS HTTPS 服务；App 不保存密码。")
    }
    // The busy label is checked before the signed-in label. The button is disabled while busy or
    // while state is null, so no login or logout is dispatched before status is known.
    HandheldButton(
        text = when {
            busy -> "正在处理…"
            isSignedIn -> "退出 winNS"
            else -> "登录 winNS"
        },
        onClick = { onAction(if (isSignedIn) BackupUiAction.LogoutWinns else BackupUiAction.RequestWinnsLogin) },
        modifier = actionModifier.testTag("backup-winns-account-action"),
        enabled = !busy && state != null,
        primary = false,
    )
    // Re-authentication sends the same RequestWinnsLogin action as the main button. It exists only
    // when signed in and does not take actionModifier, so anything the caller attaches applies to
    // the main button alone.
    if (isSignedIn) {
        HandheldButton(
            text = "重新验证身份",
            onClick = { onAction(BackupUiAction.RequestWinnsLogin) },
            modifier = Modifier.testTag("backup-winns-reauthenticate"),
            enabled = !busy,
            primary = false,
        )
        FocusableBackupPanel {
            BackupBody(
                text = "TV 当前显示英语原文与中文字幕；更高级翻译偏好会在后续版本提供。",
                muted = true,
            )
        }
    }
}

// Backup task card: one task's cover, status, progress and actions.
@Composable
internal fun BackupTaskCard(
    task: BackupTaskUiState,
    busy: Boolean,
    focus: HandheldFocusCoordinator,
    onAction: (BackupTaskAction) -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // The task id feeds every test tag and FocusId on this card, so tags and focus ids are unique
    // per card only as long as task ids are.
    val id = task.task.taskId
    val taskState = task.task.state
    // These flags pick the branch in each when below, and the branch order decides the result.
    // Waiting and Queued have no flag here and fall through to later or else branches.
    val isSucceeded = taskState is TransferTaskState.Succeeded
    val isActive = taskState is TransferTaskState.Active
    val isPaused = taskState is TransferTaskState.Paused
    val isFailed = taskState is TransferTaskState.FailedActionRequired
    val isCancelled = taskState is TransferTaskState.Cancelled
    // durableBytes is the checkpoint's confirmed count. It drives progress and size text whenever
    // live telemetry gives no usable figure.
    val durableBytes = task.task.checkpoint.confirmedBytes
    // When the UI state has no total, a succeeded task with confirmed bytes uses those bytes as
    // its total, so it reads N / N. Example: total null, Succeeded, 5 MiB confirmed gives a total
    // of 5 MiB. In every other case the total stays null and the byte-ratio branches are skipped.
    val totalBytes = task.totalBytes ?: if (isSucceeded && durableBytes > 0L) durableBytes else null
    val live = task.liveTelemetry
    val isArchiveUpload = task.task.kind == TransferTaskKind.GAME_ARCHIVE_UPLOAD
    // Only an active archive upload gets the presentation. When it is non-null, it overrides the
    // progress fraction, pill label, size text and detail text below.
    val uploadPresentation = if (isArchiveUpload && isActive) archiveUploadTaskPresentation(live, durableBytes) else null
    // Either the stored Active stage or the live stage is enough to mark committing or
    // snapshotting, so the pill and size text follow whichever source reports the stage.
    val isCommitting = (taskState as? TransferTaskState.Active)?.stage == TransferStage.COMMITTING ||
        live?.stage == TransferStage.COMMITTING
    val isSnapshoting = (taskState as? TransferTaskState.Active)?.stage == TransferStage.SNAPSHOTTING ||
        live?.stage == TransferStage.SNAPSHOTTING

    // Only a Waiting state with USER_CONFIRMATION counts as waiting to install. Other wait reasons
    // reach the detail line through label(TransferWaitReason).
    val isWaitingInstall = taskState is TransferTaskState.Waiting &&
        (taskState as TransferTaskState.Waiting).reason == TransferWaitReason.USER_CONFIRMATION

    // 百分比进度（0f..1f）
    val progressFraction = when {
        // Branch order matters. Finished and install-waiting tasks are full regardless of bytes,
        // the upload presentation beats telemetry, and telemetry beats the checkpoint ratio.
        // Example: no telemetry with 300 of 1200 confirmed bytes gives 0.25.
        isSucceeded || isWaitingInstall -> 1f
        uploadPresentation != null -> uploadPresentation.progressFraction
        // A live fraction of zero counts as no data and falls through to the checkpoint ratio.
        // Positive live fractions are clamped to 0..1.
        live != null && live.progressFraction > 0f -> live.progressFraction.coerceIn(0f, 1f)
        totalBytes != null && totalBytes > 0L -> (durableBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
        // An active task with confirmed bytes but no known total shows a fixed 0.08, so the bar
        // moves even though the real ratio is unknown. Every other case without data stays at 0.
        isActive && durableBytes > 0L -> 0.08f
        else -> 0f
    }

    // A null or blank display name falls back to the raw game id value for both the title and the
    // cover's content description.
    val displayTitle = task.displayName?.takeIf { it.isNotBlank() } ?: task.task.gameId.value
    // returnToRail comes from a composition local and may be null. The key handler below consumes
    // Left even then.
    val returnToRail = LocalBackupReturnToRail.current
    val cardFocusId = FocusId("backup-task-$id")
    // onPreviewKeyEvent on the card sees keys before its focused children do, so Left pressed on
    // any button inside the card returns to the rail instead of moving between the card's buttons.
    val cardFocusModifier = Modifier
        .testTag("backup-task-$id")
        .handheldFocusTarget(cardFocusId, focus)
        // 方向键左：焦点返回侧边栏
        .onPreviewKeyEvent { event ->
            if (
                event.type == KeyEventType.KeyDown &&
                (event.key == Key.DirectionLeft || event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
            ) {
                returnToRail?.invoke()
                true
            } else {
                // Everything else, including the Left key-up and all other keys, is left unhandled
                // so focus movement and button clicks still work.
                false
            }
        }

    // The focus modifier is applied before clip, background and padding, so the test tag and focus
    // target cover the whole card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(cardFocusModifier)
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 卡片左侧：封面图（支持有封面图加载封面，无封面图显示本地占位图标并保留方向标识徽章）
            Box(
                modifier = Modifier
                    .size(56.dp, 76.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            ) {
                val coverUrl = task.coverUrl
                // A null or blank cover URL skips the image load and shows the placeholder, whose
                // background and emoji depend on the task kind.
                if (!coverUrl.isNullOrBlank()) {
                    AsyncGameImage(
                        model = task.coverUrl,
                        contentDescription = displayTitle,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // 无封面图时的本地图标占位
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                when (task.task.kind) {
                                    // Placeholder background, placeholder emoji, corner badge
                                    // color and badge text all branch on the same kind: restore,
                                    // upload, or anything else.
                                    TransferTaskKind.GAME_ARCHIVE_RESTORE -> Color(0xFF0F2B48)
                                    TransferTaskKind.GAME_ARCHIVE_UPLOAD -> Color(0xFF381E2B)
                                    else -> Color(0xFF261D38)
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = when (task.task.kind) {
                                TransferTaskKind.GAME_ARCHIVE_RESTORE -> "⬇️"
                                TransferTaskKind.GAME_ARCHIVE_UPLOAD -> "⬆️"
                                else -> "💾"
                            },
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                }

                // 左上角标识上传/下载方向
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 6.dp, bottomStart = 0.dp))
                        .background(
                            when (task.task.kind) {
                                TransferTaskKind.GAME_ARCHIVE_RESTORE -> SwitchColorTokens.neonBlue.copy(alpha = 0.9f)
                                TransferTaskKind.GAME_ARCHIVE_UPLOAD -> SwitchColorTokens.neonRed.copy(alpha = 0.9f)
                                else -> Color(0xFFA855F7).copy(alpha = 0.9f)
                            }
                        )
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                ) {
                    Text(
                        text = when (task.task.kind) {
                            TransferTaskKind.GAME_ARCHIVE_RESTORE -> "下载"
                            TransferTaskKind.GAME_ARCHIVE_UPLOAD -> "上传"
                            else -> "存档"
                        },
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }

            // 卡片右侧：标题、状态标签、进度条
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // 第一行：标题 + 状态标签 + 操作按钮
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight with fill = false lets the title take only the width it needs and
                    // ellipsize on one line when the pill and buttons need the space.
                    Text(
                        text = displayTitle,
                        modifier = Modifier.weight(1f, fill = false),
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall.copy(
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                    // The gap separates the title from the pill and button group that SpaceBetween
                    // pushes to the row's end.
                    Spacer(Modifier.width(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // ❄ 判断当前主题是亮色还是暗黑色
                        val isLightTheme = MaterialTheme.colorScheme.surface.luminance() > 0.5f

                        // ===== 状态胶囊：霓虹高对比度，亮色/暗黑色主题自动分别适配 =====
                        val (statusBg, statusFg, statusLabel) = when {
                            // Surface luminance above 0.5 picks the darker foreground variants for
                            // light themes. Each pill background is the same translucent tint in
                            // both themes.
                            isSucceeded -> Triple(
                                Color(0xFF10B981).copy(alpha = 0.16f),
                                if (isLightTheme) Color(0xFF047857) else Color(0xFF34D399),
                                "已完成 ✓"
                            )

                            // The pill order matches progressFraction: succeeded first, then
                            // install waiting, then the active sub-stages.
                            isWaitingInstall -> Triple(
                                Color(0xFFF59E0B).copy(alpha = 0.16f),
                                if (isLightTheme) Color(0xFFB45309) else Color(0xFFFBBF24),
                                "待选容器 📦"
                            )

                            // Within Active, an upload presentation wins, then committing, then
                            // snapshotting. The kind-based upload label is reached only when
                            // archiveUploadTaskPresentation returned null and neither stage flag
                            // is set.
                            isActive -> when {
                                uploadPresentation != null -> Triple(
                                    SwitchColorTokens.neonRed.copy(alpha = 0.16f),
                                    if (isLightTheme) Color(0xFFDC2626) else SwitchColorTokens.neonRed,
                                    uploadPresentation.statusText
                                )

                                isCommitting -> Triple(
                                    SwitchColorTokens.neonBlue.copy(alpha = 0.16f),
                                    if (isLightTheme) Color(0xFF0284C7) else SwitchColorTokens.neonBlue,
                                    "正在解压 ⚡"
                                )

                                isSnapshoting -> Triple(
                                    Color(0xFFF59E0B).copy(alpha = 0.16f),
                                    if (isLightTheme) Color(0xFFB45309) else Color(0xFFFBBF24),
                                    "准备中 🔍"
                                )

                                task.task.kind == TransferTaskKind.GAME_ARCHIVE_UPLOAD -> Triple(
                                    SwitchColorTokens.neonRed.copy(alpha = 0.16f),
                                    if (isLightTheme) Color(0xFFDC2626) else SwitchColorTokens.neonRed,
                                    "正在上传 ⚡"
                                )

                                else -> Triple(
                                    SwitchColorTokens.neonBlue.copy(alpha = 0.16f),
                                    if (isLightTheme) Color(0xFF0284C7) else SwitchColorTokens.neonBlue,
                                    "正在传输 ⚡"
                                )
                            }

                            isPaused -> Triple(
                                Color(0xFFF59E0B).copy(alpha = 0.16f),
                                if (isLightTheme) Color(0xFFB45309) else Color(0xFFFBBF24),
                                "已暂停 ⏸"
                            )

                            isFailed -> Triple(
                                Color(0xFFEF4444).copy(alpha = 0.16f),
                                if (isLightTheme) Color(0xFFDC2626) else Color(0xFFF87171),
                                "需要处理 ⚠️"
                            )

                            // Cancelled, and every state that matches no earlier branch, such as
                            // Queued or a Waiting task not waiting for confirmation, uses the
                            // neutral theme colors.
                            isCancelled -> Triple(
                                MaterialTheme.colorScheme.surfaceVariant,
                                MaterialTheme.colorScheme.onSurfaceVariant,
                                "已取消"
                            )

                            else -> Triple(
                                MaterialTheme.colorScheme.surfaceVariant,
                                MaterialTheme.colorScheme.onSurfaceVariant,
                                "排队中"
                            )
                        }
                        // The pill sizes to its label, with small padding inside a 4 dp rounded
                        // clip.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(statusBg)
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        ) {
                            Text(
                                text = statusLabel,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = statusFg,
                                    fontWeight = FontWeight.SemiBold,
                                ),
                            )
                        }

                        // 传输状态操作按钮（暂停/继续/重试/取消）
                        if (task.availableActions.isNotEmpty()) {
                            // Sorting by enum ordinal keeps the button order stable whatever order
                            // availableActions arrives in. RESUME and RETRY are styled as primary;
                            // PAUSE and CANCEL are not.
                            task.availableActions.sortedBy { it.ordinal }.forEach { action ->
                                val (actionIcon, isPrimary) = when (action) {
                                    BackupTaskAction.PAUSE -> "⏸" to false
                                    BackupTaskAction.RESUME -> "▶" to true
                                    BackupTaskAction.RETRY -> "↻" to true
                                    BackupTaskAction.CANCEL -> "✕" to false
                                }
                                val actionLabel = action.label()
                                // The remember keys include task, so the click lambda is rebuilt
                                // when the task snapshot changes. Each button gets its own
                                // FocusId, built from the task id and the lowercase action name.
                                HandheldCompactButton(
                                    text = actionLabel,
                                    onClick = remember(onAction, task, action) { { onAction(action) } },
                                    modifier = Modifier
                                        .testTag("backup-task-$id-${action.name}")
                                        .handheldFocusTarget(
                                            focusId = FocusId("backup-task-$id-${action.name.lowercase()}"),
                                            coordinator = focus,
                                        ),
                                    enabled = !busy,
                                    primary = isPrimary,
                                    icon = actionIcon,
                                )
                            }
                        }

                        // 等待安装时显示独立的“安装”按钮
                        if (isWaitingInstall) {
                            // The install button appears only for USER_CONFIRMATION waits and
                            // sends BackupTaskAction.RETRY through the same onAction as the row
                            // buttons.
                            HandheldCompactButton(
                                text = "安装",
                                onClick = remember(onAction, task, displayTitle) { { onAction(BackupTaskAction.RETRY) } },
                                modifier = Modifier
                                    .testTag("backup-task-$id-INSTALL")
                                    .handheldFocusTarget(
                                        focusId = FocusId("backup-task-$id-install"),
                                        coordinator = focus,
                                    ),
                                enabled = !busy,
                                primary = true,
                                icon = "🚀",
                            )
                        }

                        // 安装就绪态：游戏存档下载任务，额外显示“启动游戏”按钮
                        if (isSucceeded && task.task.kind == TransferTaskKind.GAME_ARCHIVE_RESTORE) {
                            // Only a succeeded restore shows this button, and it sends
                            // BackupTaskAction.RESUME through onAction.
                            HandheldCompactButton(
                                text = "启动游戏",
                                onClick = remember(onAction, task) { { onAction(BackupTaskAction.RESUME) } },
                                modifier = Modifier
                                    .testTag("backup-task-$id-LAUNCH")
                                    .handheldFocusTarget(
                                        focusId = FocusId("backup-task-$id-launch"),
                                        coordinator = focus,
                                    ),
                                enabled = !busy,
                                primary = true,
                                icon = "▶",
                            )
                        }

                        // 始终显示“删除”按钮
                        HandheldCompactButton(
                            text = "删除",
                            onClick = remember(onDelete, onAction, task) {
                                { onDelete?.invoke() ?: onAction(BackupTaskAction.CANCEL) }
                            },
                            modifier = Modifier
                                .testTag("backup-task-$id-DELETE")
                                .handheldFocusTarget(
                                    focusId = FocusId("backup-task-$id-delete"),
                                    coordinator = focus,
                                ),
                            enabled = !busy,
                            primary = false,
                            icon = "🗑",
                        )
                    }
                }

                // 第二行：横向进度条（Linear Progress Bar）
                val progressColor = when {
                    // The bar color follows the pill's precedence, but all active sub-stages share
                    // one color, and Cancelled shares the fallback color with Queued.
                    isSucceeded -> Color(0xFF10B981)
                    isWaitingInstall -> Color(0xFFF59E0B)
                    isActive -> SwitchColorTokens.neonBlue
                    isPaused -> Color(0xFFF59E0B)
                    isFailed -> Color(0xFFEF4444)
                    else -> Color(0xFF64748B)
                }
                // The track fills the row, and the inner box takes progressFraction of its width.
                // Example: 0.25 fills a quarter of the track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(fraction = progressFraction)
                            .clip(RoundedCornerShape(3.dp))
                            .background(progressColor),
                    )
                }

                // 第三行：状态详情文字 + 百分比
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Locale.ROOT keeps the decimal point the same in every device locale.
                    // Example: 0.4567 gives 45.7%.
                    val percentText = String.format(Locale.ROOT, "%.1f%%", progressFraction * 100)
                    // Precedence is the install hint, then the upload presentation, then
                    // committing and snapshotting live counters, then generic live counters, then
                    // the checkpoint ratio, then bare confirmed bytes. Example: no telemetry, a 2
                    // MiB total and 1 MiB confirmed gives 1.0 MiB / 2.0 MiB (50.0%).
                    val sizeText = when {
                        isWaitingInstall -> "已完成下载 · 点击「安装」选择容器"
                        uploadPresentation != null -> uploadPresentation.sizeText
                        // Committing and snapshotting show processed bytes even without a target
                        // total. With zero processed bytes and no total, they fall through to the
                        // generic branches.
                        isCommitting && live != null && live.totalTargetBytes > 0L -> {
                            "已解压 ${formatBackupBytes(live.processedBytes)} / ${formatBackupBytes(live.totalTargetBytes)}  ($percentText)"
                        }

                        isCommitting && live != null && live.processedBytes > 0L -> {
                            "已解压 ${formatBackupBytes(live.processedBytes)}  ($percentText)"
                        }

                        isSnapshoting && live != null && live.totalTargetBytes > 0L -> {
                            "已校验 ${formatBackupBytes(live.processedBytes)} / ${formatBackupBytes(live.totalTargetBytes)}  ($percentText)"
                        }

                        isSnapshoting && live != null && live.processedBytes > 0L -> {
                            "已校验 ${formatBackupBytes(live.processedBytes)}  ($percentText)"
                        }

                        // Generic live counters are used only when both processed and target bytes
                        // are positive. Otherwise the checkpoint figures are shown even though
                        // telemetry exists.
                        live != null && live.totalTargetBytes > 0L && live.processedBytes > 0L -> {
                            "${formatBackupBytes(live.processedBytes)} / ${formatBackupBytes(live.totalTargetBytes)}  ($percentText)"
                        }

                        totalBytes != null && totalBytes > 0L -> {
                            "${formatBackupBytes(durableBytes)} / ${formatBackupBytes(totalBytes)}  ($percentText)"
                        }

                        // With no known total, confirmed bytes are shown without a percentage.
                        // Zero confirmed bytes gives the prepare-to-transfer text.
                        durableBytes > 0L -> "已传输 ${formatBackupBytes(durableBytes)}"
                        else -> "准备传输"
                    }

                    // The size text has no line limit, unlike the detail text below it.
                    Text(
                        text = sizeText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )

                    // The live stage wins over the stored Active stage here. If neither is known,
                    // the Active branch shows a generic transferring text.
                    val activeStage = live?.stage ?: (taskState as? TransferTaskState.Active)?.stage
                    // Detail precedence is the upload presentation, then per-stage text for Active
                    // tasks, then failure, wait, pause, cancel, success and queued texts, with a
                    // generic transferring text last.
                    val statusText = when {
                        uploadPresentation != null -> uploadPresentation.detailText
                        taskState is TransferTaskState.Active -> when (activeStage) {
                            TransferStage.SNAPSHOTTING -> {
                                val snapMsg = live?.detailMessage
                                // The speed text is built only for a positive live speed, and the
                                // ETA is appended only when positive. Example: 3725 seconds gives
                                // 1 hour 2 minutes, since 3725/3600 = 1 and (3725 % 3600)/60 = 2.
                                if (live != null && live.speedBytesPerSec > 0L) {
                                    val speedStr = "${formatBackupBytes(live.speedBytesPerSec)}/s"
                                    val etaSeconds = live.etaSeconds
                                    val etaStr = if (etaSeconds > 0L) {
                                        when {
                                            etaSeconds < 60L -> "剩余约 ${etaSeconds}秒"
                                            // Between 60 and 3599 seconds the text is minutes plus
                                            // leftover seconds, for example 125 gives 2 minutes 5
                                            // seconds. The hour form drops the seconds.
                                            etaSeconds < 3600L -> "剩余约 ${etaSeconds / 60}分${etaSeconds % 60}秒"
                                            else -> "剩余约 ${etaSeconds / 3600}小时${(etaSeconds % 3600) / 60}分"
                                        }
                                    } else ""
                                    // Any telemetry message is put before the speed info. Without
                                    // one, a verifying prefix is used instead.
                                    val speedInfo = if (etaStr.isNotBlank()) "$speedStr · $etaStr" else speedStr
                                    if (!snapMsg.isNullOrBlank()) {
                                        "$snapMsg · $speedInfo"
                                    } else {
                                        "校验中 $speedInfo"
                                    }
                                } else if (!snapMsg.isNullOrBlank()) {
                                    snapMsg
                                } else {
                                    "正在准备与校验文件..."
                                }
                            }

                            TransferStage.TRANSFERRING -> {
                                val detailMsg = live?.detailMessage
                                // Transferring falls back to task.speedBytesPerSec when the live
                                // speed is missing or zero, and treats a non-positive live ETA as
                                // absent.
                                val sendSpeed = live?.speedBytesPerSec?.takeIf { it > 0L } ?: task.speedBytesPerSec
                                val sendEta = live?.etaSeconds?.takeIf { it > 0L }
                                if (sendSpeed != null && sendSpeed > 0L) {
                                    val sendSpeedStr = "${formatBackupBytes(sendSpeed)}/s"
                                    // Remaining bytes come from the checkpoint total minus
                                    // confirmed bytes, not from live counters. The result is zero
                                    // when the total is unknown or already reached, and then no
                                    // local ETA is shown.
                                    val remainingBytes = if (totalBytes != null && totalBytes > durableBytes) totalBytes - durableBytes else 0L
                                    val etaStr = when {
                                        sendEta != null -> when {
                                            sendEta < 60L -> "剩余约 ${sendEta}秒"
                                            sendEta < 3600L -> "剩余约 ${sendEta / 60}分${sendEta % 60}秒"
                                            else -> "剩余约 ${sendEta / 3600}小时${(sendEta % 3600) / 60}分"
                                        }
                                        remainingBytes > 0L -> {
                                            // sendSpeed was checked to be positive above, so the
                                            // divisor is never zero. Integer division drops the
                                            // fraction. Example: 10 MiB left at 1 MiB/s gives 10
                                            // seconds.
                                            val estimatedSeconds = remainingBytes / sendSpeed
                                            when {
                                                estimatedSeconds < 60L -> "剩余约 ${estimatedSeconds}秒"
                                                estimatedSeconds < 3600L -> "剩余约 ${estimatedSeconds / 60}分${estimatedSeconds % 60}秒"
                                                else -> "剩余约 ${estimatedSeconds / 3600}小时${(estimatedSeconds % 3600) / 60}分"
                                            }
                                        }
                                        else -> ""
                                    }
                                    val speedInfo = if (etaStr.isNotBlank()) "$sendSpeedStr · $etaStr" else sendSpeedStr
                                    if (!detailMsg.isNullOrBlank()) {
                                        "$detailMsg · $speedInfo"
                                    } else {
                                        speedInfo
                                    }
                                } else if (!detailMsg.isNullOrBlank()) {
                                    detailMsg
                                } else {
                                    // With no speed and no message, uploads show a connecting text
                                    // and other kinds show a speed-pending text.
                                    if (task.task.kind == TransferTaskKind.GAME_ARCHIVE_UPLOAD) {
                                        "正在连接云端并准备上传..."
                                    } else {
                                        "正在计算传输速度..."
                                    }
                                }
                            }

                            TransferStage.COMMITTING -> {
                                val dMsg = live?.detailMessage
                                // Committing uses the same speed and ETA formatting as
                                // snapshotting, with an unpack prefix when there is no telemetry
                                // message.
                                if (live != null && live.speedBytesPerSec > 0L) {
                                    val speedStr = "${formatBackupBytes(live.speedBytesPerSec)}/s"
                                    val etaSeconds = live.etaSeconds
                                    val etaStr = if (etaSeconds > 0L) {
                                        when {
                                            etaSeconds < 60L -> "剩余约 ${etaSeconds}秒"
                                            etaSeconds < 3600L -> "剩余约 ${etaSeconds / 60}分${etaSeconds % 60}秒"
                                            else -> "剩余约 ${etaSeconds / 3600}小时${(etaSeconds % 3600) / 60}分"
                                        }
                                    } else ""
                                    val infoStr = if (etaStr.isNotBlank()) "$speedStr · $etaStr" else speedStr
                                    if (!dMsg.isNullOrBlank()) "$dMsg · $infoStr" else "解压中 $infoStr"
                                } else if (!dMsg.isNullOrBlank()) {
                                    dMsg
                                } else {
                                    "解压安装中..."
                                }
                            }

                            // Verifying and precheck show fixed texts and ignore telemetry
                            // messages. A null stage means neither live nor stored state named
                            // one.
                            TransferStage.VERIFYING -> "校验完整性"
                            TransferStage.PRECHECK -> "预检查"
                            null -> "传输中"
                        }

                        // The failure text comes from the failure code's label, and the Text below
                        // switches to the error color for this state.
                        taskState is TransferTaskState.FailedActionRequired -> {
                            taskState.code.label()
                        }

                        taskState is TransferTaskState.Waiting -> {
                            if (taskState.reason == TransferWaitReason.USER_CONFIRMATION) {
                                "等待选择容器安装"
                            } else {
                                // Other wait reasons show only the short reason name from
                                // label(TransferWaitReason).
                                label(taskState.reason)
                            }
                        }

                        taskState is TransferTaskState.Paused -> "暂停中"
                        taskState is TransferTaskState.Cancelled -> "已取消"
                        // Succeeded and Queued are compared with ==, so they match only as those
                        // single values. The is-checks above match by type.
                        taskState == TransferTaskState.Succeeded -> {
                            if (isArchiveUpload) "云端归档已发布" else "已安装就绪"
                        }

                        taskState == TransferTaskState.Queued -> "等待中"
                        else -> "传输中"
                    }

                    // The detail line is held to one ellipsized line, so long telemetry messages
                    // are cut off instead of growing the card.
                    Text(
                        text = statusText,
                        color = if (isFailed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
                    )
                }
            }
        }
    }
}

/**
 * A two-column row used by the account, Baidu and OSS panels. After the 12 dp gap the label gets
 * 38% of the width and the value 62%, top-aligned so a wrapped value starts level with its label.
 */
@Composable
private fun StatusLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.weight(0.38f), style = MaterialTheme.typography.bodyMedium)
        Text(value, Modifier.weight(0.62f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Lays out the Baidu section from top to bottom: approval, account, quota and note panels, then
 * the connect, check and unlink buttons, then the authorization hint. A null state shows one text
 * line and returns before any panel or button exists, so no action can be sent.
 */
@Composable
fun BaiduOverview(state: BaiduConnectionState?, authorizationInFlight: Boolean, accountOperationInFlight: Boolean, onAction: (BackupUiAction) -> Unit) {
    if (state == null) { BackupBody("连接能力尚未读取，未发起云请求。"); return }
    FocusableBackupPanel(Modifier.testTag("backup-baidu-approval")) {
        baiduApprovalContent(state = state, scope = this)
    }
    FocusableBackupPanel(Modifier.testTag("backup-baidu-account")) { baiduAccountContent(state = state, authorizationInFlight = authorizationInFlight, scope = this) }
    FocusableBackupPanel(Modifier.testTag("backup-baidu-quota")) { baiduQuotaContent(state = state, scope = this) }
    FocusableBackupPanel { baiduOverviewNoteContent(scope = this) }
    // Label precedence: an in-flight authorization shows the cancel text, a connected account
    // shows a connected notice, and otherwise the connect requirement's button label names any
    // blocker.
    val label = if (authorizationInFlight) "取消本次授权" else if (state.account == BackupAccountState.CONNECTED) "百度账号已连接" else state.connectRequirement.buttonLabel()
    // Disabled during any account operation. Otherwise it is enabled to cancel an in-flight
    // authorization, or to connect only when the account is not connected and the requirement is
    // READY. Example: REAUTHORIZATION_REQUIRED with READY is enabled, while CONNECTED is not.
    HandheldButton(label, { onBaiduConnectClick(onAction = onAction, authorizationInFlight = authorizationInFlight) }, Modifier.testTag("backup-connect-baidu"), !accountOperationInFlight && (authorizationInFlight || (state.account != BackupAccountState.CONNECTED && state.connectRequirement == BaiduConnectRequirement.READY)), false)
    // The check button exists only while authorization is in flight. It sends
    // ResumeBaiduAuthorization, and only an account operation disables it.
    if (authorizationInFlight) HandheldButton("检查授权结果", { onAction(BackupUiAction.ResumeBaiduAuthorization) }, Modifier.testTag("backup-check-baidu-authorization"), !accountOperationInFlight, false)
    // Unlink is shown only for a connected account and stays disabled while an authorization or
    // another account operation is running.
    if (state.account == BackupAccountState.CONNECTED) HandheldButton("解绑百度账号", { onAction(BackupUiAction.RequestBaiduUnlink) }, Modifier.testTag("backup-unlink-baidu"), !authorizationInFlight && !accountOperationInFlight, false)
    FocusableBackupPanel { baiduAuthorizationHintContent(authorizationInFlight = authorizationInFlight, scope = this) }
}

/**
 * Shows whether an AppKey is present and the application approval state. PENDING is labeled as not
 * usable.
 */
@Composable
private fun baiduApprovalContent(state: BaiduConnectionState?, scope: ColumnScope) {
    if (state == null) return
        StatusLine("公开 AppKey", if (state.appKeyPresent) "已配置" else "未配置")
        StatusLine(
            "应用审核",
            when (state.approval) {
                ApplicationApproval.UNKNOWN -> "未知"
                ApplicationApproval.PENDING -> "审核中 · 不可用"
                ApplicationApproval.APPROVED -> "已通过"
            },
        )
}

/**
 * Shows broker and account status. The flow line shows a waiting-for-browser text while
 * authorization is in flight, and the connect requirement label otherwise.
 */
@Composable
private fun baiduAccountContent(state: BaiduConnectionState?, authorizationInFlight: Boolean, scope: ColumnScope) {
    if (state == null) return
        StatusLine("服务端 broker", if (state.brokerConnected) "已连接" else "未接通")
        StatusLine(
            "百度账号",
            when (state.account) {
                BackupAccountState.NOT_CONNECTED -> "未连接"
                BackupAccountState.CONNECTED -> "已连接"
                BackupAccountState.REAUTHORIZATION_REQUIRED -> "需要重新授权"
            },
        )
        StatusLine("授权流程", if (authorizationInFlight) "等待浏览器授权返回" else state.connectRequirement.label())
}

/**
 * A missing quota shows an unknown text rather than zero. Archive transfer availability is shown
 * exactly as the state reports it.
 */
@Composable
private fun baiduQuotaContent(state: BaiduConnectionState?, scope: ColumnScope) {
    if (state == null) return
        StatusLine(
            "配额",
            state.quota?.let { "已用 ${formatBackupBytes(it.usedBytes)} / ${formatBackupBytes(it.totalBytes)}" }
                ?: "未知 · 尚未获取",
        )
        StatusLine("归档传输能力", if (state.archiveTransferAvailable) "后端已报告可用" else "不可用")
}

/**
 * A muted note that keeps whole-game archives on Baidu apart from save sync over OSS.
 */
@Composable
private fun baiduOverviewNoteContent(scope: ColumnScope) {
    BackupBody("百度网盘只保存整款游戏的归档；云存档使用独立的 OSS 服务。", muted = true)
}

// The click sends Cancel while authorization is in flight and Connect otherwise, so the label and
// the action must stay keyed to the same flag.
private fun onBaiduConnectClick(onAction: (BackupUiAction) -> Unit, authorizationInFlight: Boolean) {
            onAction(
                if (authorizationInFlight) BackupUiAction.CancelBaiduAuthorization
                else BackupUiAction.ConnectBaidu,
            )
}

/**
 * The hint switches on the same authorizationInFlight flag as the cancel and check buttons above,
 * so text and buttons describe the same phase.
 */
@Composable
private fun baiduAuthorizationHintContent(authorizationInFlight: Boolean, scope: ColumnScope) {
        BackupBody(
            if (authorizationInFlight) {
                "请在系统浏览器完成百度授权，然后返回 winNS。授权码和 refresh token 只由服务端处理。"
            } else {
                "连接时只打开服务端签发的百度授权页；App 仅保存服务端下发的短期 access token。"
            },
        )
}

/**
 * Lays out the OSS save section: a readiness panel, the upload and restore buttons, an optional
 * game picker, then the overview and explanation panels. Both buttons need READY readiness,
 * candidates available and non-empty, and no game operation in flight.
 */
@Composable
internal fun OssOverview(
    uiState: BackupUiState,
    onAction: (BackupUiAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // capabilities or ossSave may be null. Each use below shows a null state as unknown, and every
    // readiness check fails on it, so the buttons stay disabled.
    val state = uiState.capabilities?.ossSave
    // The status panel always takes focus, so D-pad Right from the rail lands here even while the buttons are off.
    FocusableBackupPanel(modifier) {
        StatusLine("连接状态", state?.readiness?.let { label(it) } ?: "未知")
    }
    // The label's detail comes from ossButtonLabel, which also reports backend upload, download
    // and export availability. Enabling checks only readiness, the candidates and the in-flight
    // game id.
    HandheldButton(
        ossButtonLabel(state, "上传存档", upload = true),
        { onAction(BackupUiAction.OpenOssSaveUploadPicker) },
        Modifier.testTag("backup-upload-save"),
        state?.readiness == OssSaveReadiness.READY &&
            uiState.ossSaveCandidatesAvailable &&
            uiState.ossSaveCandidates.isNotEmpty() &&
            uiState.ossSaveOperationGameId == null,
        false,
    )
    HandheldButton(
        ossButtonLabel(state, "恢复存档", upload = false),
        { onAction(BackupUiAction.OpenOssSaveRestorePicker) },
        Modifier.testTag("backup-restore-save"),
        state?.readiness == OssSaveReadiness.READY &&
            uiState.ossSaveCandidatesAvailable &&
            uiState.ossSaveCandidates.isNotEmpty() &&
            uiState.ossSaveOperationGameId == null,
        false,
    )

    // The picker appears whenever a mode is set. Each candidate becomes a button that sends upload
    // or restore for that game, depending on the mode.
    uiState.ossSavePickerMode?.let { mode ->
        FocusableBackupPanel(Modifier.testTag("backup-oss-save-picker")) {
            GamePickerBody(mode)
        }
        uiState.ossSaveCandidates.forEach { game ->
            val busy = uiState.ossSaveOperationGameId == game.gameId
            HandheldButton(
                if (busy) "${game.title} · 正在处理…" else game.title,
                { requestAction(onAction, mode, game) },
                Modifier.testTag("backup-oss-${mode.name.lowercase()}-${game.gameId.value}"),
                state?.readiness == OssSaveReadiness.READY &&
                    uiState.ossSaveOperationGameId == null,
                false,
            )
        }
        // Cancel closes the picker but is disabled during an operation, so the picker stays open
        // until the in-flight game id clears.
        HandheldButton(
            "取消",
            { onAction(BackupUiAction.CloseOssSavePicker) },
            Modifier.testTag("backup-close-oss-picker"),
            uiState.ossSaveOperationGameId == null,
            false,
        )
    }
    FocusableBackupPanel { OssOverviewPane(state) }
    FocusableBackupPanel { ExplanationPanel(state) }
}

/**
 * Readiness blockers found before reaching the backend get their own text. Profile and executor
 * blockers and READY all read as enabled here, and their detail appears on the transfer line
 * through label(OssSaveReadiness).
 */
@Composable
private fun OssOverviewPane(state: OssSaveConnectionState?) {
    StatusLine(
        "阿里云 OSS",
        when (state?.readiness) {
            null -> "未知"
            OssSaveReadiness.WINNS_LOGIN_REQUIRED -> "等待 winNS 登录"
            OssSaveReadiness.SERVER_UNAVAILABLE -> "服务状态暂不可读"
            OssSaveReadiness.PROTOCOL_UNSUPPORTED -> "服务协议不兼容"
            OssSaveReadiness.OSS_NOT_CONFIGURED -> "服务端尚未配置"
            OssSaveReadiness.OSS_DISABLED -> "服务端已关闭"
            OssSaveReadiness.BACKEND_OPERATION_DISABLED -> "上传或下载未开放"
            // The backend itself is enabled; the remaining blockers are reported on the transfer line.
            OssSaveReadiness.PROFILE_STATUS_UNAVAILABLE,
            OssSaveReadiness.NO_VERIFIED_PROFILE,
            OssSaveReadiness.LOCAL_EXECUTOR_UNAVAILABLE,
            OssSaveReadiness.READY -> "服务端已启用"
        },
    )
    // A null count shows as unconfirmed and zero as no verified rules, so an unknown count is
    // never shown as none.
    StatusLine(
        "存档位置",
        state?.verifiedProfileCount?.let { count ->
            if (count == 0) "没有已验证且完整可解析的规则" else "$count 款本机游戏可用"
        } ?: "尚未确认",
    )
    // The quota row appears only when a quota is known. Unlike the Baidu panel, there is no
    // unknown placeholder row.
    state?.quota?.let {
        StatusLine("云存档配额", "已用 ${formatBackupBytes(it.usedBytes)} / ${formatBackupBytes(it.totalBytes)}")
    }
    StatusLine("存档传输能力", state?.readiness?.let { label(it) } ?: "未知")
    BackupBody("仅同步游戏进度快照，不上传整个 Wine prefix，不与百度游戏归档混用。未知存档路径不会当成“没有存档”。")
}

@Composable
private fun GamePickerBody(mode: OssSavePickerMode) {
    BackupBody(if (mode == OssSavePickerMode.UPLOAD) "选择要上传存档的游戏" else "选择要恢复存档的游戏")
}

/**
 * Maps the picker mode to an upload or restore action for the chosen game's id. Any mode other
 * than UPLOAD becomes a restore.
 */
private fun requestAction(
    onAction: (BackupUiAction) -> Unit,
    mode: OssSavePickerMode,
    game: OssSaveGameUi,
) {
    onAction(
        if (mode == OssSavePickerMode.UPLOAD) BackupUiAction.UploadOssSave(game.gameId)
        else BackupUiAction.RestoreOssSave(game.gameId)
    )
}

@Composable
private fun ExplanationPanel(state: OssSaveConnectionState?) {
    BackupBody(ossExplanation(state))
}

/**
 * The when is exhaustive over OssSaveReadiness, so a new readiness value fails to compile until it
 * gets a text here. The private label(TransferWaitReason) below shares this name and is chosen by
 * parameter type.
 */
fun label(readiness: OssSaveReadiness): String = when (readiness) {
    OssSaveReadiness.READY -> "可用"
    OssSaveReadiness.LOCAL_EXECUTOR_UNAVAILABLE -> "端侧安全执行门禁尚未齐全"
    OssSaveReadiness.OSS_NOT_CONFIGURED -> "生产 OSS 尚未配置"
    OssSaveReadiness.OSS_DISABLED -> "生产 OSS 当前已关闭"
    OssSaveReadiness.BACKEND_OPERATION_DISABLED -> "服务端未同时开放上传与下载"
    OssSaveReadiness.PROFILE_STATUS_UNAVAILABLE -> "无法确认本机游戏的存档规则"
    OssSaveReadiness.NO_VERIFIED_PROFILE -> "当前本机游戏没有可执行的已验证存档规则"
    OssSaveReadiness.WINNS_LOGIN_REQUIRED -> "请先登录 winNS"
    OssSaveReadiness.SERVER_UNAVAILABLE -> "无法读取真实服务状态"
    OssSaveReadiness.PROTOCOL_UNSUPPORTED -> "当前 App 不支持服务端协议"
}

/**
 * Builds action · detail, checking a null state, then any non-READY readiness, then the
 * per-direction backend flags. Restore checks download before export. Example: READY, upload and
 * backendUploadAvailable false give the upload text with the upload-not-open detail.
 */
private fun ossButtonLabel(
    state: OssSaveConnectionState?,
    action: String,
    upload: Boolean,
): String {
    val detail = when {
        state == null -> "状态未知"
        state.readiness != OssSaveReadiness.READY -> label(state.readiness)
        upload && !state.backendUploadAvailable -> "服务端未开放上传"
        !upload && !state.backendDownloadAvailable -> "服务端未开放下载"
        !upload && !state.backendExportAvailable -> "服务端未开放恢复清单"
        else -> "选择游戏"
    }
    return "$action · $detail"
}

/**
 * A null state and readiness values not listed here share the generic text about state coming from
 * the session's capability.
 */
private fun ossExplanation(state: OssSaveConnectionState?): String = when (state?.readiness) {
    OssSaveReadiness.READY ->
        "只使用服务端签发的短期、精确对象授权；APK 中不保存阿里云长期密钥。"

    OssSaveReadiness.OSS_DISABLED ->
        "服务端明确关闭了 OSS；本机存档保持原样，不会尝试传输。"

    OssSaveReadiness.OSS_NOT_CONFIGURED ->
        "服务端明确报告 OSS 未配置，因此不会申请上传或下载凭据，也不会把离线代码测试当作云存档已上线。"

    OssSaveReadiness.PROFILE_STATUS_UNAVAILABLE ->
        "无法可靠读取游戏、容器或存档规则时，上传与恢复保持关闭。"

    OssSaveReadiness.NO_VERIFIED_PROFILE ->
        "云存档只接受与本机容器精确匹配、全部路径均可安全解析的服务端已验证规则。"

    OssSaveReadiness.LOCAL_EXECUTOR_UNAVAILABLE ->
        "服务端能力与存档规则已满足；仍需接通游戏静止证明和完整恢复清单后才允许改写本地存档。"

    else ->
        "状态来自当前登录会话下的真实 SaveVault capability；未满足条件时不会显示虚构的云端存档。"
}

/**
 * Wraps the card action as ControlTask, keyed by the task id, and sends it.
 */
internal fun backupTaskControlAction(
    onAction: (BackupUiAction) -> Unit,
    task: BackupTaskUiState,
    action: BackupTaskAction,
) {
    onAction(BackupUiAction.ControlTask(task.task.taskId, action))
}

/**
 * Sends OpenContainerPickerForTask with the task id and the given title.
 */
internal fun backupTaskPickerAction(
    onAction: (BackupUiAction) -> Unit,
    task: BackupTaskUiState,
    title: String,
) {
    onAction(BackupUiAction.OpenContainerPickerForTask(task.task.taskId, title))
}

/**
 * Sends LaunchGame with the task's game id, not its task id.
 */
internal fun backupTaskLaunchAction(
    onAction: (BackupUiAction) -> Unit,
    task: BackupTaskUiState,
) {
    onAction(BackupUiAction.LaunchGame(task.task.gameId))
}

/**
 * invoke returns a non-null Unit, so the elvis sends DeleteTask only when onDelete itself is null.
 */
internal fun backupTaskDeleteAction(
    onDelete: (() -> Unit)?,
    onAction: (BackupUiAction) -> Unit,
    task: BackupTaskUiState,
) {
    onDelete?.invoke() ?: onAction(BackupUiAction.DeleteTask(task.task.taskId))
}

/**
 * Binary units with thresholds at 1024, 2^20 and 2^30. KiB and MiB get one decimal and GiB two.
 * Examples: 1536 gives 1.5 KiB and 1023 stays 1023 B. Negative values take the first branch and
 * print as plain bytes.
 */
fun formatBackupBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1_048_576 -> String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0)
    bytes < 1_073_741_824 -> String.format(Locale.ROOT, "%.1f MiB", bytes / 1_048_576.0)
    else -> String.format(Locale.ROOT, "%.2f GiB", bytes / 1_073_741_824.0)
}

/**
 * Short reason names for the wait detail line. The card handles USER_CONFIRMATION before calling
 * this, but the exhaustive when still needs its branch.
 */
private fun label(waitReason: TransferWaitReason): String = when (waitReason) {
    TransferWaitReason.NETWORK -> "网络"
    TransferWaitReason.SPACE -> "可用空间"
    TransferWaitReason.AUTHORIZATION -> "授权"
    TransferWaitReason.GAME_EXIT -> "游戏退出"
    TransferWaitReason.PROVIDER_RATE_LIMIT -> "服务限流"
    TransferWaitReason.USER_CONFIRMATION -> "用户确认"
}

// Maps transfer failure codes, task actions, backup issues and Baidu connect requirements
// to their user-facing Chinese labels.

private fun TransferFailureCode.label(): String = when (this) {
    // Shown as the card's detail line in the error color. Several codes add the next step the user
    // should take.
    TransferFailureCode.IO -> "读写失败"
    TransferFailureCode.PROVIDER_RETRYABLE -> "服务暂不可用"
    TransferFailureCode.AUTHORIZATION_REQUIRED -> "需要授权"
    TransferFailureCode.SPACE_REQUIRED -> "手机空间不足"
    TransferFailureCode.CLOUD_SPACE_REQUIRED -> "云盘容量不足，请清理云盘后重试"
    TransferFailureCode.SOURCE_CHANGED -> "源文件已变化"
    TransferFailureCode.INTEGRITY_FAILED -> "完整性校验失败"
    TransferFailureCode.UNSUPPORTED_FORMAT -> "格式不支持"
    TransferFailureCode.OWNERSHIP_UNCONFIRMED -> "所有权未确认"
    TransferFailureCode.INTERNAL -> "内部错误"
    TransferFailureCode.LAUNCH_BINDING_REQUIRED -> "文件已恢复，请绑定启动入口"
    TransferFailureCode.LOCAL_RELEASE_INCOMPLETE -> "云端已上传，本机尚未安全释放"
    TransferFailureCode.GAME_RUNNING -> "游戏正在运行，请退出后再上传"
}

/**
 * These labels go on the row buttons next to the icons chosen in the card. CANCEL's text says
 * progress is kept.
 */
private fun BackupTaskAction.label(): String = when (this) {
    BackupTaskAction.PAUSE -> "暂停"
    BackupTaskAction.RESUME -> "恢复"
    BackupTaskAction.RETRY -> "重试"
    BackupTaskAction.CANCEL -> "取消（保留进度）"
}

/**
 * Messages for BackupIssue values. Many of them also say what data, task or binding stayed
 * unchanged.
 */
fun BackupIssue.label(): String = when (this) {
    BackupIssue.MEMBERSHIP_REQUIRED -> "此云操作需要有效会员，请前往会员中心。任务进度和已有数据已保留。"
    BackupIssue.MEMBERSHIP_UNAVAILABLE -> "暂时无法确认会员权益，请联网后在会员中心刷新。任务进度和已有数据已保留。"
    BackupIssue.ARCHIVE_RECORD_BUSY -> "该游戏仍有上传或恢复任务，请先完成或取消任务后再删除归档记录。"
    BackupIssue.STATUS_UNAVAILABLE -> "无法读取连接能力，所有云操作保持关闭。"
    BackupIssue.ARCHIVE_LIBRARY_UNAVAILABLE -> "无法读取游戏资料库；本地记录未被清空。"
    BackupIssue.LOCAL_GAME_LIBRARY_UNAVAILABLE -> "无法读取本机游戏列表；上传入口保持关闭。"
    BackupIssue.LOCAL_GAME_NOT_AVAILABLE -> "这款本机游戏已不存在或当前不能归档，请刷新后重试。"
    BackupIssue.LOCAL_GAME_RUNNING -> "游戏正在运行；请退出游戏后再上传或移到云盘。"
    BackupIssue.RESTORE_DESTINATION_REQUIRED -> "请选择要恢复到的 Caltania 容器和存储盘。"
    BackupIssue.RESTORE_DESTINATION_UNAVAILABLE -> "恢复位置已变化、空间不可用或不再安全，请重新选择。"
    BackupIssue.RESTORE_LAUNCH_BINDING_REQUIRED -> "游戏文件已恢复，但归档没有可验证的启动入口；请先绑定可执行文件，当前不会显示为可游玩。"
    BackupIssue.TASK_STORE_UNAVAILABLE -> "本地任务库读取失败，不能判定没有任务；请重试。"
    BackupIssue.EXECUTOR_UNAVAILABLE -> "操作未执行：任务执行器未接通或当前状态不允许。"
    BackupIssue.STALE_TASK -> "操作未执行：任务状态已变化，请刷新。"
    BackupIssue.ACTION_REJECTED -> "操作未执行：执行器未确认，请刷新状态。"
    BackupIssue.ARCHIVE_ACTION_UNAVAILABLE -> "当前归档不可执行此操作，未创建任务。"
    BackupIssue.ARCHIVE_ACTION_REJECTED -> "归档操作未被执行器确认，请刷新后重试。"
    BackupIssue.CLOUD_ARCHIVE_RELEASE_INCOMPLETE -> "云端归档已发布，但本机原件尚未安全释放。"
    BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED -> "请先连接百度账号，之后才能上传本机游戏。"
    BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE -> "百度游戏归档传输服务尚未接通，未创建上传任务。"
    BackupIssue.WINNS_LOGIN_REQUIRED -> "请先登录 winNS；百度授权不会使用内置或固定测试账号。"
    BackupIssue.BAIDU_APP_REVIEW_REQUIRED -> "百度应用尚未通过审核，授权入口保持关闭。"
    BackupIssue.BAIDU_BROKER_UNAVAILABLE -> "百度授权服务暂不可用，请稍后重试。"
    BackupIssue.BAIDU_AUTHORIZATION_EXPIRED -> "本次百度授权已过期，请重新连接。"
    BackupIssue.BAIDU_AUTHORIZATION_FAILED -> "百度授权未完成，请重新连接。"
    BackupIssue.BAIDU_ACCOUNT_MISMATCH -> "返回的百度账号与当前绑定不一致，未保存凭据。"
    BackupIssue.WINNS_INVALID_CREDENTIALS -> "账号或密码不正确。"
    BackupIssue.WINNS_LOGIN_RATE_LIMITED -> "登录尝试过于频繁，请稍后再试。"
    BackupIssue.WINNS_ACCOUNT_SERVICE_UNAVAILABLE -> "winNS 账号服务暂不可用，请稍后重试。"
    BackupIssue.WINNS_SESSION_STORAGE_FAILED -> "登录成功，但本机无法安全保存会话；已退出。"
    BackupIssue.WINNS_LOGOUT_UNCONFIRMED -> "本机已退出；服务端未确认即时吊销，会话仍会在到期后失效。"
    BackupIssue.BAIDU_AUTHORIZATION_CANCEL_FAILED -> "未能确认取消百度授权，请联网后重试或等待本次授权过期。"
    BackupIssue.BAIDU_UNLINK_FAILED -> "百度账号解绑失败，现有绑定保持不变。"
    BackupIssue.BAIDU_FILE_DELETE_FAILED -> "网盘删除失败，列表已保留；请检查后重新选择。"
    BackupIssue.BAIDU_FILE_CHANGED -> "网盘对象或账号列表已变化，请刷新后重新选择要删除的对象。"
    BackupIssue.BAIDU_FILE_BUSY -> "正在处理网盘对象，请等待当前操作完成后再删除。"
    BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN -> "尚未确认网盘是否已删除，未自动重试。请先刷新目录确认结果。"
    BackupIssue.OSS_ACTION_UNAVAILABLE -> "云存档当前未满足全部安全前置条件，操作未执行。"
    BackupIssue.OSS_GAME_RUNNING -> "游戏正在运行；退出游戏后才能安全读取或改写存档。"
    BackupIssue.OSS_CAPTURE_FAILED -> "本机存档未形成一致且可验证的快照，未上传任何内容。"
    BackupIssue.OSS_TRANSFER_FAILED -> "云存档传输或服务端提交失败，本机存档保持不变。"
    BackupIssue.OSS_NO_REMOTE_SNAPSHOT -> "这款游戏还没有可恢复的云端存档。"
    BackupIssue.OSS_RESTORE_FAILED -> "恢复未完成；原存档已回滚或保留，未报告成功。"
}

/**
 * Short requirement text for the account panel's flow line, used when no authorization is in
 * flight.
 */
private fun BaiduConnectRequirement.label(): String = when (this) {
    BaiduConnectRequirement.READY -> "可以连接"
    BaiduConnectRequirement.WINNS_LOGIN_REQUIRED -> "请先登录 winNS"
    BaiduConnectRequirement.APP_REVIEW_REQUIRED -> "等待应用审核"
    BaiduConnectRequirement.BROKER_UNAVAILABLE -> "服务暂不可用"
}

/**
 * READY gives the plain connect text. Other values append their blocker, so the disabled button
 * explains why it is off.
 */
private fun BaiduConnectRequirement.buttonLabel(): String = when (this) {
    BaiduConnectRequirement.READY -> "连接百度账号"
    BaiduConnectRequirement.WINNS_LOGIN_REQUIRED -> "连接百度账号 · 请先登录 winNS"
    BaiduConnectRequirement.APP_REVIEW_REQUIRED -> "连接百度账号 · 等待审核"
    BaiduConnectRequirement.BROKER_UNAVAILABLE -> "连接百度账号 · 服务不可用"
}
