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
import dev.obnofen.core.backup.task.TransferStage
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.backup.task.TransferWaitReason
import dev.obnofen.core.designsystem.AsyncGameImage
import dev.obnofen.core.designsystem.HandheldCompactButton
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.SwitchColorTokens
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.input.controller.FocusId
import java.util.Locale

// Backup task card: one task's cover, status, progress and actions.
@Composable
internal fun BackupTaskCard(
    task: BackupTaskUiState,
    busy: Boolean,
    focus: HandheldFocusCoordinator,
    onAction: (BackupTaskAction) -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    val id = task.task.taskId
    val taskState = task.task.state
    val isSucceeded = taskState is TransferTaskState.Succeeded
    val isActive = taskState is TransferTaskState.Active
    val isPaused = taskState is TransferTaskState.Paused
    val isFailed = taskState is TransferTaskState.FailedActionRequired
    val isCancelled = taskState is TransferTaskState.Cancelled
    val durableBytes = task.task.checkpoint.confirmedBytes
    // The total falls back to confirmed bytes only for a succeeded task that confirmed something.
    // Otherwise it stays null, and the byte-ratio progress and "x / y" size text are skipped.
    val totalBytes = task.totalBytes ?: if (isSucceeded && durableBytes > 0L) durableBytes else null
    val live = task.liveTelemetry
    val isArchiveUpload = task.task.kind == TransferTaskKind.GAME_ARCHIVE_UPLOAD
    // This is non-null only for an active archive upload. When set, it overrides the progress
    // fraction, the status label, the size text and the detail text.
    val uploadPresentation = if (isArchiveUpload && isActive) archiveUploadTaskPresentation(live, durableBytes) else null
    // Either source is enough. A COMMITTING stage in live telemetry sets this even when the
    // persisted state is not Active.
    val isCommitting = (taskState as? TransferTaskState.Active)?.stage == TransferStage.COMMITTING ||
        live?.stage == TransferStage.COMMITTING
    val isSnapshoting = (taskState as? TransferTaskState.Active)?.stage == TransferStage.SNAPSHOTTING ||
        live?.stage == TransferStage.SNAPSHOTTING

    // Only the USER_CONFIRMATION wait counts as install-ready. Other wait reasons fall to the
    // "排队中" pill and a reason label in the detail text.
    val isWaitingInstall = taskState is TransferTaskState.Waiting &&
        (taskState as TransferTaskState.Waiting).reason == TransferWaitReason.USER_CONFIRMATION

    // 百分比进度（0f..1f）
    val progressFraction = when {
        isSucceeded || isWaitingInstall -> 1f
        uploadPresentation != null -> uploadPresentation.progressFraction
        live != null && live.progressFraction > 0f -> live.progressFraction.coerceIn(0f, 1f)
        totalBytes != null && totalBytes > 0L -> (durableBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
        // With bytes confirmed but no known total, a fixed small sliver is shown so an active task
        // never looks stalled at 0.
        isActive && durableBytes > 0L -> 0.08f
        else -> 0f
    }

    // A null or blank display name falls back to the game id.
    val displayTitle = task.displayName?.takeIf { it.isNotBlank() } ?: task.task.gameId
    val returnToRail = LocalBackupReturnToRail.current
    // Focus and test ids are derived from the task id and must be unique per card. Button focus
    // ids use the lowercased action name, while test tags use the raw name.
    val cardFocusId = FocusId("backup-task-$id")
    val cardFocusModifier = Modifier
        .testTag("backup-task-$id")
        .handheldFocusTarget(cardFocusId, focus)
        // 方向键左：焦点返回侧边栏
        .onPreviewKeyEvent { event ->
            if (
                event.type == KeyEventType.KeyDown &&
                (event.key == Key.DirectionLeft || event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
            ) {
                // This is a preview handler on the whole card, so it also catches Left while an
                // action button inside the card has focus. It consumes the key even when no rail
                // callback is provided, which means Left never reaches default focus traversal
                // from anywhere in the card.
                returnToRail?.invoke()
                true
            } else {
                // All other keys pass through to normal handling.
                false
            }
        }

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
                // A null or blank cover URL shows the per-kind placeholder. The direction badge
                // below is drawn in both cases.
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
                                    // Kinds other than restore and upload get the third colour and
                                    // the "💾" icon.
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
                    // fill = false lets a long title shrink and ellipsize, so the status pill and
                    // buttons keep their width.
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
                    Spacer(Modifier.width(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // ❄ 判断当前主题是亮色还是暗黑色
                        val isLightTheme = MaterialTheme.colorScheme.surface.luminance() > 0.5f

                        // ===== 状态胶囊：霓虹高对比度，亮色/暗黑色主题自动分别适配 =====
                        val (statusBg, statusFg, statusLabel) = when {
                            isSucceeded -> Triple(
                                Color(0xFF10B981).copy(alpha = 0.16f),
                                if (isLightTheme) Color(0xFF047857) else Color(0xFF34D399),
                                "已完成 ✓"
                            )

                            isWaitingInstall -> Triple(
                                Color(0xFFF59E0B).copy(alpha = 0.16f),
                                if (isLightTheme) Color(0xFFB45309) else Color(0xFFFBBF24),
                                "待选容器 📦"
                            )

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
                            // Sorting by ordinal keeps button order fixed no matter how the action
                            // collection is ordered.
                            task.availableActions.sortedBy { it.ordinal }.forEach { action ->
                                val (actionIcon, isPrimary) = when (action) {
                                    BackupTaskAction.PAUSE -> "⏸" to false
                                    BackupTaskAction.RESUME -> "▶" to true
                                    BackupTaskAction.RETRY -> "↻" to true
                                    BackupTaskAction.CANCEL -> "✕" to false
                                }
                                val actionLabel = label(action)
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
                    // Cancelled, queued and other states get the neutral grey bar. Paused and
                    // waiting-for-install share amber.
                    isSucceeded -> Color(0xFF10B981)
                    isWaitingInstall -> Color(0xFFF59E0B)
                    isActive -> SwitchColorTokens.neonBlue
                    isPaused -> Color(0xFFF59E0B)
                    isFailed -> Color(0xFFEF4444)
                    else -> Color(0xFF64748B)
                }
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
                    // Locale.ROOT keeps a '.' decimal separator on every device locale. For
                    // example, 0.256 formats as "25.6%".
                    val percentText = String.format(Locale.ROOT, "%.1f%%", progressFraction * 100)
                    val sizeText = when {
                        isWaitingInstall -> "已完成下载 · 点击「安装」选择容器"
                        uploadPresentation != null -> uploadPresentation.sizeText
                        // Commit and snapshot wording come before the generic byte line. The
                        // generic live line needs both processed and target bytes above 0, and
                        // otherwise falls back to confirmed bytes.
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

                        // Without a commit or snapshot stage, live bytes are shown only when both
                        // counts are known and non-zero.
                        live != null && live.totalTargetBytes > 0L && live.processedBytes > 0L -> {
                            "${formatBackupBytes(live.processedBytes)} / ${formatBackupBytes(live.totalTargetBytes)}  ($percentText)"
                        }

                        totalBytes != null && totalBytes > 0L -> {
                            "${formatBackupBytes(durableBytes)} / ${formatBackupBytes(totalBytes)}  ($percentText)"
                        }

                        durableBytes > 0L -> "已传输 ${formatBackupBytes(durableBytes)}"
                        else -> "准备传输"
                    }

                    Text(
                        text = sizeText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )

                    // The live telemetry stage is preferred over the persisted Active stage.
                    val activeStage = live?.stage ?: (taskState as? TransferTaskState.Active)?.stage
                    val statusText = when {
                        uploadPresentation != null -> uploadPresentation.detailText
                        // This matches on a nullable stage, so null must stay a branch. Any new
                        // TransferStage value must be added here too.
                        taskState is TransferTaskState.Active -> when (activeStage) {
                            TransferStage.SNAPSHOTTING -> {
                                val snapMsg = live?.detailMessage
                                // Speed and ETA are shown only with a positive live speed. A
                                // detail message alone is shown as-is, and with neither the fixed
                                // preparing text is used.
                                if (live != null && live.speedBytesPerSec > 0L) {
                                    val speedStr = "${formatBackupBytes(live.speedBytesPerSec)}/s"
                                    val etaSeconds = live.etaSeconds
                                    val etaStr = if (etaSeconds > 0L) {
                                        when {
                                            etaSeconds < 60L -> "剩余约 ${etaSeconds}秒"
                                            // For example, 125 s gives "2分5秒" and 3725 s gives
                                            // "1小时2分". Seconds are dropped at the hour scale.
                                            etaSeconds < 3600L -> "剩余约 ${etaSeconds / 60}分${etaSeconds % 60}秒"
                                            else -> "剩余约 ${etaSeconds / 3600}小时${(etaSeconds % 3600) / 60}分"
                                        }
                                    } else ""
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

                            TransferStage.SENDING -> {
                                val detailMsg = live?.detailMessage
                                // A live speed of 0 or a missing live value falls back to the
                                // task's own speed. A null or zero result then skips the speed/ETA
                                // text.
                                val sendSpeed = live?.speedBytesPerSec?.takeIf { it > 0L } ?: task.speedBytesPerSec
                                val sendEta = live?.etaSeconds?.takeIf { it > 0L }
                                if (sendSpeed != null && sendSpeed > 0L) {
                                    val sendSpeedStr = "${formatBackupBytes(sendSpeed)}/s"
                                    // This clamps to 0 when the total is unknown or already
                                    // reached, so the estimate below never sees a negative
                                    // remainder.
                                    val remainingBytes = if (totalBytes != null && totalBytes > durableBytes) totalBytes - durableBytes else 0L
                                    val etaStr = when {
                                        // An ETA reported by telemetry takes precedence over the
                                        // estimate computed from remaining bytes.
                                        sendEta != null -> when {
                                            sendEta < 60L -> "剩余约 ${sendEta}秒"
                                            sendEta < 3600L -> "剩余约 ${sendEta / 60}分${sendEta % 60}秒"
                                            else -> "剩余约 ${sendEta / 3600}小时${(sendEta % 3600) / 60}分"
                                        }
                                        remainingBytes > 0L -> {
                                            // Integer division, safe because sendSpeed > 0 is
                                            // checked above. For example, 50 MiB left at 2 MiB/s
                                            // gives 25 seconds, shown as "剩余约 25秒".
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
                                    // With no speed and no message yet, uploads and other kinds
                                    // get different connecting text.
                                    if (task.task.kind == TransferTaskKind.GAME_ARCHIVE_UPLOAD) {
                                        "正在连接云端并准备上传..."
                                    } else {
                                        "正在计算传输速度..."
                                    }
                                }
                            }

                            TransferStage.COMMITTING -> {
                                val dMsg = live?.detailMessage
                                // Speed and ETA are shown only with a positive live speed. A
                                // detail message alone is shown as-is, and with neither the fixed
                                // install text is used.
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

                            TransferStage.VALIDATING -> "校验完整性"
                            TransferStage.PRECHECKING -> "预检查"
                            null -> "传输中"
                        }

                        taskState is TransferTaskState.FailedActionRequired -> {
                            // The failure code is mapped to user text by label().
                            label(taskState.code)
                        }

                        taskState is TransferTaskState.Waiting -> {
                            if (taskState.reason == TransferWaitReason.USER_CONFIRMATION) {
                                "等待选择容器安装"
                            } else {
                                label(taskState.reason)
                            }
                        }

                        taskState is TransferTaskState.Paused -> "暂停中"
                        taskState is TransferTaskState.Cancelled -> "已取消"
                        taskState == TransferTaskState.Succeeded -> {
                            if (isArchiveUpload) "云端归档已发布" else "已安装就绪"
                        }

                        taskState == TransferTaskState.Queued -> "等待中"
                        else -> "传输中"
                    }

                    // Failed tasks tint the detail line with the theme error colour.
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
