/*
 * Renders the cache-cleanup picker from a scanned preview and builds the confirmation dialog state
 * for the chosen categories. The composable only reads SettingsUiState and reports taps through
 * onAction. Row taps emit ToggleCache, and the review row emits PreviewSelectedCaches.
 * selectedCacheConfirmation turns the same preview and selection into a StorageCleanupDialogState,
 * and its canConfirm flag decides whether deletion may proceed.
 */
package dev.obnofen.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import dev.obnofen.core.domain.CacheCategory
import dev.obnofen.core.domain.CacheCleanupPreview
import dev.obnofen.core.domain.formatByteSize

@Composable
fun StorageCacheSelection(state: SettingsUiState, onAction: (SettingsUiAction) -> Unit) {
    // Nothing is drawn until a preview exists, so the whole section stays hidden before the first
    // scan.
    val preview = state.cachePreview ?: return
    SettingsSection(stringResource(R.string.storage_cache_types)) {
        SettingsBodyCopy(stringResource(R.string.storage_cache_choose_notice))
        preview.categories.forEach { usage ->
            val label = stringResource(labelRes(usage.category))
            val meta = when {
                usage.unavailable -> stringResource(R.string.storage_cache_unavailable)
                else -> formatByteSize(usage.bytes)
            }
            val selected = state.selectedCaches.contains(usage.category)
            // Rows lock while a cleanup runs or a dialog is open, and empty or unreadable
            // categories can never be toggled.
            val enabled = !state.isCleaningStorage && state.storageCleanupDialog == null &&
                usage.bytes > 0L && !usage.unavailable
            SettingsOptionRow(
                label = label,
                onClick = { onAction(SettingsUiAction.ToggleCache(usage.category)) },
                modifier = Modifier.testTag("storage-cache-${usage.category.name}"),
                value = meta,
                selected = selected,
                enabled = enabled
            )
            SettingsBodyCopy(stringResource(descriptionRes(usage.category)))
        }
        // With no scanned categories, a single unavailable note stands in for the rows.
        if (preview.categories.isEmpty()) {
            SettingsBodyCopy(stringResource(R.string.storage_cache_unavailable))
        }
        SettingsBodyCopy(stringResource(
            R.string.storage_cache_protected,
            formatByteSize(preview.protectedBytes),
            formatByteSize(preview.keptPackageBytes)
        ))
        // Unavailable categories are left out, so a selected 3 MB covers row plus a selected
        // unreadable row shows 3 MB; a zero total disables the review row.
        val selectedBytes = preview.categories
            .filter { state.selectedCaches.contains(it.category) && !it.unavailable }
            .sumOf { it.bytes }
        SettingsOptionRow(
            label = stringResource(R.string.storage_cache_review),
            onClick = { onAction(SettingsUiAction.PreviewSelectedCaches) },
            modifier = Modifier.testTag("storage-cache-review"),
            value = formatByteSize(selectedBytes),
            enabled = selectedBytes > 0L && !state.isCleaningStorage &&
                state.storageCleanupDialog == null
        )
    }
}

/**
 * The exhaustive when over CacheCategory means a new category won't compile until both its label
 * and description are mapped.
 */
private fun labelRes(category: CacheCategory): Int = when (category) {
    CacheCategory.COVERS -> R.string.storage_cache_covers
    CacheCategory.DIAGNOSTIC_TEMP -> R.string.storage_cache_diagnostic
    CacheCategory.INSTALLED_PACKAGES -> R.string.storage_cache_installers
}

private fun descriptionRes(category: CacheCategory): Int = when (category) {
    CacheCategory.COVERS -> R.string.storage_cache_covers_description
    CacheCategory.DIAGNOSTIC_TEMP -> R.string.storage_cache_diagnostic_description
    CacheCategory.INSTALLED_PACKAGES -> R.string.storage_cache_installers_description
}

fun selectedCacheConfirmation(preview: CacheCleanupPreview, selected: Set<CacheCategory>): StorageCleanupDialogState {
    val rows = preview.categories.filter { it.category in selected }
    // Only confirmable when every selected category is still present and readable.
    val allUnchanged = rows.size == selected.size && selected.isNotEmpty() && rows.none { it.unavailable }
    val total = rows.sumOf { it.bytes }
    // Each detail line pairs a fixed category name with its formatted size, and the lines are
    // listed even when confirmation is blocked.
    val details = rows.map { usage ->
        val name = when (usage.category) {
            CacheCategory.COVERS -> "封面与图片缓存"
            CacheCategory.DIAGNOSTIC_TEMP -> "诊断临时缓存"
            CacheCategory.INSTALLED_PACKAGES -> "已完成安装暂存"
        }
        "$name：${formatByteSize(usage.bytes)}"
    }
    return StorageCleanupDialogState(
        title = "确认清理所选类型",
        message = if (allUnchanged) {
            "预计可删除 ${formatByteSize(total)}。仅清理所选类型；图片可能需要重新下载，安装暂存删除后不能离线复用。清理不可撤销。游戏、存档、运行环境、着色器缓存和待续传任务不会删除。"
        } else {
            "缓存状态已变化或部分目录无法安全读取，请取消后重新扫描；本次不执行删除。"
        },
        confirmLabel = "清理所选",
        dismissLabel = "取消",
        details = details,
        canConfirm = allUnchanged && total > 0L
    )
}
