/*
 * Renders a scrollable screen for choosing where a cloud game archive is restored, with a status
 * message picked from the busy, available and destinations inputs, one button per destination, an
 * optional issue line and a cancel button. Destination buttons report DownloadArchiveTo with the
 * game id and the chosen selection id, and cancel reports CloseRestoreDestinationPicker. Each
 * button registers a focus id with the shared coordinator. restoreDestinationInitialFocus derives
 * its result through the same private helpers, so the initial focus always names a button this
 * screen registers.
 */
package dev.obnofen.feature.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldShellMetrics
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.input.controller.FocusId

@Composable
fun RestoreDestinationPicker(
    game: CloudGameArchiveUi,
    destinations: List<GameArchiveRestoreDestinationUi>,
    available: Boolean,
    busy: Boolean,
    issue: BackupIssue?,
    focus: HandheldFocusCoordinator,
    onAction: (BackupUiAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(
                horizontal = HandheldShellMetrics.horizontalInset,
                vertical = 12.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "选择恢复位置",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        BackupBody(
            "${game.title} 将恢复到所选容器的已配置存储盘；不会覆盖已有的不同游戏目录。",
        )
        // At most one status message shows: loading while busy with nothing available yet, an
        // error when unavailable and not busy, and an error hint only when available but the list
        // is empty.
        if (busy && !available) {
            BackupBody("正在读取可用容器和存储盘…")
        } else if (!available) {
            BackupBody("无法确认安全的恢复位置。", error = true)
        } else {
            if (destinations.isEmpty()) {
                BackupBody(
                    "没有可用的已配置存储盘；请先在容器设置中添加 D:–Y: 盘。",
                    error = true,
                )
            }
        }
        // Buttons render for every destination even when unavailable; they are enabled only when
        // available and not busy, so available=true with busy=true shows them disabled.
        destinations.forEach { destination ->
            val label = "${destination.containerName} · ${destination.driveLetter}: " +
                "· 可用 ${formatBackupBytes(destination.usableBytes)}"
            // The remember keys rebuild the click lambda whenever the callback, game or
            // destination changes, so a click never sends a stale game id or selection id.
            HandheldButton(
                text = label,
                onClick = remember(onAction, game, destination) {
                    {
                        onAction(
                            BackupUiAction.DownloadArchiveTo(
                                gameId = game.gameId,
                                destinationSelectionId = destination.selectionId,
                            ),
                        )
                    }
                },
                modifier = Modifier
                    .testTag("backup-restore-destination-${destination.selectionId}")
                    .handheldFocusTarget(
                        restoreDestinationFocus(destination.selectionId),
                        focus,
                    ),
                enabled = available && !busy,
            )
        }
        // Any issue is shown below the list, whatever the availability state.
        issue?.let { BackupBody(it.label(), error = true) }
        // Cancel is disabled only while busy, so it stays usable when no safe destination was
        // found.
        HandheldButton(
            text = "取消",
            onClick = remember(onAction) {
                { onAction(BackupUiAction.CloseRestoreDestinationPicker) }
            },
            modifier = Modifier
                .testTag("backup-close-restore-destination-picker")
                .handheldFocusTarget(RESTORE_DESTINATION_BACK_FOCUS, focus),
            enabled = !busy,
        )
    }
}

/**
 * Ignores availability: busy=false with destinations whose ids are "a" then "b" yields
 * FocusId("backup-restore-a"), while busy or an empty list yields the cancel button.
 */
fun restoreDestinationInitialFocus(
    destinations: List<GameArchiveRestoreDestinationUi>,
    busy: Boolean,
): FocusId = when {
    busy || destinations.isEmpty() -> RESTORE_DESTINATION_BACK_FOCUS
    else -> restoreDestinationFocus(destinations.first().selectionId)
}

/**
 * Focus ids are keyed only by selectionId, so destinations must have distinct selection ids to get
 * distinct focus targets.
 */
private fun restoreDestinationFocus(selectionId: String): FocusId =
    FocusId("backup-restore-$selectionId")

private val RESTORE_DESTINATION_BACK_FOCUS =
    FocusId("backup-restore-destination-back")
