/*
 * Four dialogs for extracting archives and importing games, each built on HandheldDialogFrame with
 * its buttons in the actions slot. Each dialog remembers a FocusRequester on one control and then
 * calls RequestHandheldDialogFocus. The strategy dialog doubles the archive size to judge free
 * space. The progress dialog clamps percent and ignores dismiss requests. The import dialog lists
 * run profiles below the catalog match. The selector filters titles locally and runs one remote
 * search at a time in a LaunchedEffect keyed on the request. DialogLine gives each dialog the same
 * secondary-text style.
 */
package dev.obnofen.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.obnofen.core.domain.HandheldArchiveGroup
import dev.obnofen.core.domain.ScannedGameCandidate
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.domain.formatByteSize

/**
 * Asks how to extract an archive: keep its volumes, or delete each volume once it has been
 * extracted (rolling, for when the free space would not hold both). [onStrategySelected] gets
 * true for rolling.
 */
@Composable
fun HandheldArchiveStrategyDialog(
    group: HandheldArchiveGroup,
    availableBytes: Long,
    onStrategySelected: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Focus lands on the keep button whichever button is primary.
    val keepFocus = remember { FocusRequester() }
    // Extracted data is taken to be about as large as the archive itself.
    val fitsWithVolumes = availableBytes >= group.totalSizeBytes * 2
    HandheldDialogFrame(
        title = "解压 ${group.baseName}",
        onDismissRequest = onDismiss,
        actions = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Example: a 4 GB archive with 7 GB free gives fitsWithVolumes false (7 < 8), so
                // the rolling button is primary and the warning shows, yet focus still starts on
                // this keep button.
                HandheldButton("保留分卷", { onStrategySelected(false) }, Modifier.weight(1f).focusRequester(keepFocus), primary = fitsWithVolumes)
                HandheldButton("边解压边删除", { onStrategySelected(true) }, Modifier.weight(1f), primary = !fitsWithVolumes)
            }
        },
    ) {
        DialogLine("${group.format} · ${group.volumeCount} 个分卷 · 共 ${group.formattedTotalSize}")
        DialogLine("可用空间 ${formatByteSize(availableBytes)}")
        if (!fitsWithVolumes) {
            Text("空间可能不足以同时保留分卷与解压结果，建议边解压边删除已完成的分卷。", color = HandheldDialogColors.error, style = MaterialTheme.typography.bodySmall)
        }
    }
    RequestHandheldDialogFocus(keepFocus)
}

/** Progress of a running extraction, with speed, time left and what rolling deletion freed. */
@Composable
fun HandheldExtractionProgressDialog(
    archiveName: String,
    percent: Float,
    currentFileName: String,
    extractedBytes: Long,
    totalArchiveBytes: Long,
    freedBytes: Long,
    deletedVolumesCount: Int,
    isRolling: Boolean,
    speedBytesPerSec: Long,
    remainingSeconds: Long,
    onCancel: () -> Unit,
) {
    val cancelFocus = remember { FocusRequester() }
    // percent is a 0..1 fraction despite its name: 0.456 shows as 45%. An out-of-range value such
    // as 1.2 is clamped to 1 for both the bar and the text.
    val fraction = percent.coerceIn(0f, 1f)
    // A dismiss request does nothing here and dismissal is switched off, so onCancel is the only
    // callback this dialog raises.
    HandheldDialogFrame(
        title = "正在解压",
        onDismissRequest = {},
        dismissEnabled = false,
        actions = {
            HandheldButton("取消解压", onCancel, Modifier.fillMaxWidth().focusRequester(cancelFocus), primary = false)
        },
    ) {
        DialogLine(archiveName)
        LinearProgressIndicator(
            progress = { fraction },
            modifier = Modifier.fillMaxWidth().height(6.dp).testTag("obnofen-extraction-progress"),
        )
        DialogLine("${(fraction * 100).toInt()}% · ${formatByteSize(extractedBytes)} / ${formatByteSize(totalArchiveBytes)}")
        // A negative remainingSeconds hides the time left. Minutes have no cap at an hour: 125
        // gives 2:05 and 3725 gives 62:05.
        val eta = if (remainingSeconds >= 0) " · 剩余 ${remainingSeconds / 60}:${"%02d".format(remainingSeconds % 60)}" else ""
        DialogLine("${formatByteSize(speedBytesPerSec)}/s$eta")
        // The file line appears only for a non-blank name, and the deletion line appears only when
        // rolling is on.
        if (currentFileName.isNotBlank()) DialogLine(currentFileName)
        if (isRolling) DialogLine("已删除 $deletedVolumesCount 个分卷 · 释放 ${formatByteSize(freedBytes)}")
    }
    RequestHandheldDialogFocus(cancelFocus)
}

/**
 * Confirms importing a scanned game: its catalog match (changeable, with a detail view) and the
 * run profile its new container gets.
 */
@Composable
fun HandheldGameImportDialog(
    detectedGame: ScannedGameCandidate,
    matchedCatalogGame: CatalogGameEntry?,
    availableProfiles: List<CatalogRunProfile>,
    selectedProfileId: String?,
    onProfileSelected: (CatalogRunProfile) -> Unit,
    onConfirmSource: () -> Unit,
    onViewGameDetail: () -> Unit,
    onImport: () -> Unit,
    onDismiss: () -> Unit,
    isOnlineResolving: Boolean,
) {
    val importFocus = remember { FocusRequester() }
    // A matched catalog title replaces detectedGame.deducedTitle.
    HandheldDialogFrame(
        title = "导入 ${matchedCatalogGame?.title ?: detectedGame.deducedTitle}",
        onDismissRequest = onDismiss,
        maxWidth = 460.dp,
        maxHeight = 420.dp,
        actions = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HandheldButton("取消", onDismiss, Modifier.weight(1f), primary = false)
                // Import is disabled while isOnlineResolving, and the last call requests focus for
                // it only once that ends.
                HandheldButton("导入", onImport, Modifier.weight(1f).focusRequester(importFocus), enabled = !isOnlineResolving)
            }
        },
    ) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                DialogLine("启动文件：${detectedGame.mainExe.name}")
                DialogLine(if (detectedGame.alreadyImported) "该目录已在游戏库中" else detectedGame.folder.path)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        matchedCatalogGame?.let { "匹配：${it.title}" } ?: "未匹配到游戏目录条目",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    HandheldCompactButton("更正", onConfirmSource)
                    // Details need a catalog match, while correcting the match stays available
                    // either way.
                    HandheldCompactButton("详情", onViewGameDetail, enabled = matchedCatalogGame != null)
                }
            }
            when {
                // Resolving wins even when profiles are already known, so the list stays hidden
                // until the lookup ends. After that, an empty list shows the standard preset
                // notice.
                isOnlineResolving -> item { HandheldGameImportDialogSingletons.cloudConfigSearching() }
                availableProfiles.isEmpty() -> item { HandheldGameImportDialogSingletons.standardPresetNotice() }
                else -> items(availableProfiles, key = { it.profileId }) { profile ->
                    HandheldDialogRow(onClick = { onProfileSelected(profile) }, selected = profile.profileId == selectedProfileId) {
                        // A profile counts as selected when its profileId equals
                        // selectedProfileId, so a null selection marks no row. Rows are keyed by
                        // profileId, which the lazy list needs to be unique.
                        Column(Modifier.weight(1f)) {
                            Text(profile.profileName, style = MaterialTheme.typography.bodyMedium)
                            Text(profile.tier.name, style = MaterialTheme.typography.labelSmall, color = HandheldDialogColors.secondaryText)
                        }
                        HandheldSelectionMark(selected = profile.profileId == selectedProfileId)
                    }
                }
            }
            item { HandheldGameImportDialogSingletons.importHint() }
        }
    }
    RequestHandheldDialogFocus(importFocus, !isOnlineResolving)
}

/**
 * Picks a catalog entry: typing filters [catalogGames] by title, and "搜索" asks
 * [onSearchRequested] (when given) for matches from the catalog server.
 */
@Composable
fun HandheldGameSearchSelectorDialog(
    catalogGames: List<CatalogGameEntry>,
    onSearchRequested: (suspend (String) -> List<CatalogGameEntry>)?,
    onGameSelected: (CatalogGameEntry) -> Unit,
    onCancel: () -> Unit,
) {
    // query is the field text; while searched holds server results, they replace the local filter.
    var query by remember { mutableStateOf("") }
    var searched by remember { mutableStateOf<List<CatalogGameEntry>?>(null) }
    // Non-null while a remote search is pending; it keys the effect below and blocks a second
    // search.
    var searchRequest by remember { mutableStateOf<String?>(null) }
    val fieldFocus = remember { FocusRequester() }
    // When the search returns, its results replace the local filter and the request clears. Typing
    // does not cancel a pending search because the effect keys on the request, so late results
    // still replace the filter.
    searchRequest?.let { request ->
        LaunchedEffect(request) {
            searched = onSearchRequested?.invoke(request)
            searchRequest = null
        }
    }
    // Example: the query ' harbor ' is trimmed and matched case-insensitively, so 'Night Harbor'
    // stays. A blank query shows every catalog game.
    val shown = searched ?: catalogGames.filter { query.isBlank() || it.title.contains(query.trim(), ignoreCase = true) }
    HandheldDialogFrame(
        title = "选择对应游戏",
        onDismissRequest = onCancel,
        maxWidth = 460.dp,
        maxHeight = 420.dp,
        actions = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HandheldButton("取消", onCancel, Modifier.weight(1f), primary = false)
                if (onSearchRequested != null) {
                    // Enabled only for a non-blank query with no search pending, so one search
                    // runs at a time.
                    HandheldButton("搜索", { searchRequest = query }, Modifier.weight(1f), enabled = query.isNotBlank() && searchRequest == null)
                }
            }
        },
    ) {
        // Editing drops the server results, so the list falls back to the local title filter; Done
        // starts a search the same way the button does.
        HandheldDialogTextField(
            value = query,
            onValueChange = { query = it; searched = null },
            label = "游戏名称",
            modifier = Modifier.focusRequester(fieldFocus),
            onDone = { if (onSearchRequested != null && query.isNotBlank()) searchRequest = query },
        )
        // With fill false, the weight lets the list take up to the remaining height without
        // forcing it to fill that height.
        Box(Modifier.fillMaxWidth().weight(1f, fill = false)) {
            // The list is composed in either case and drawn over the spinner or the empty notice.
            if (searchRequest != null) {
                HandheldLoadingIndicator(Modifier.align(Alignment.Center), size = 24.dp)
            } else if (shown.isEmpty()) {
                DialogLine("没有匹配的游戏")
            }
            LazyColumn(Modifier.fillMaxWidth()) {
                // Keyed by gameId, which must be unique among the shown entries, whether local or
                // from the server.
                items(shown, key = { it.gameId }) { entry ->
                    HandheldDialogRow(onClick = { onGameSelected(entry) }) {
                        Column(Modifier.weight(1f)) {
                            Text(entry.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (entry.publisher.isNotBlank()) {
                                Text(entry.publisher, style = MaterialTheme.typography.labelSmall, color = HandheldDialogColors.secondaryText)
                            }
                        }
                    }
                }
            }
        }
    }
    RequestHandheldDialogFocus(fieldFocus)
}

@Composable
private fun DialogLine(text: String) {
    // Every dialog line is secondary-colored small text cut to two lines with an ellipsis.
    Text(text, color = HandheldDialogColors.secondaryText, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
}
