/*
 * Defines three Compose settings panes (runtime, storage, privacy) and two helpers that turn
 * storage sizes into text. The panes keep no state of their own. The storage pane reads everything
 * from SettingsUiState, and every row tap is passed up as a SettingsUiAction through onAction for
 * the caller to handle. Row enablement follows state.isCleaningStorage, state.storageCleanupDialog
 * and state.saving, so rows lock while a cleanup or save is in progress. formatMeasurement labels
 * each StorageMeasurement by its quality and uses formatBytes for the byte count.
 */
package dev.obnofen.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import dev.obnofen.core.domain.StorageMeasurement
import dev.obnofen.core.domain.StorageMeasurementQuality
import java.util.Locale

/**
 * Static runtime summary plus three navigation rows; entryModifier goes only on the first row, so
 * a caller can target that entry alone.
 */
@Composable
fun RuntimeSettingsPane(
    onAction: (SettingsUiAction) -> Unit,
    entryModifier: Modifier = Modifier,
) {
    SettingsSection(stringResource(R.string.runtime_delivery_title)) {
        // Both value rows show fixed text rather than anything read from state.
        SettingsValueRow(stringResource(R.string.metric_delivery), "Caltania 运行时")
        SettingsValueRow(stringResource(R.string.metric_current_build), "Wine 10.10 · Box64 0.4.0")
        SettingsBodyCopy("运行库版本、图形驱动和 Wine 组件由电脑与快捷方式配置决定。")
        SettingsOptionRow(
            label = "Caltania 高级设置",
            onClick = { onAction(SettingsUiAction.CaltaniaAdvancedSettingsRequested) },
            modifier = entryModifier,
        )
        SettingsOptionRow(
            label = "我的电脑",
            onClick = { onAction(SettingsUiAction.CaltaniaContainerManagerRequested) },
        )
        SettingsOptionRow(
            label = "输入控制与按键映射",
            onClick = { onAction(SettingsUiAction.CaltaniaInputControlsRequested) },
        )
    }
}

/**
 * Renders cache, capture, container and transfer entries, an optional cleanup status, cache
 * selection, a storage breakdown, and account and cleanup sections, all driven by state.
 */
@Composable
fun StorageSettingsPane(
    state: SettingsUiState,
    onAction: (SettingsUiAction) -> Unit,
    entryModifier: Modifier = Modifier,
) {
    SettingsSection(stringResource(R.string.storage_management_title)) {
        SettingsOptionRow(
            label = stringResource(R.string.storage_manage_caches),
            value = state.isCleaningStorage.takeIf { it }?.let { stringResource(R.string.storage_inventory_loading) },
            enabled = !state.isCleaningStorage && state.storageCleanupDialog == null,
            onClick = { onAction(SettingsUiAction.ManageStorageCaches) },
            modifier = entryModifier,
        )
        SettingsOptionRow(
            label = stringResource(R.string.storage_manage_captures),
            enabled = !state.isCleaningStorage,
            onClick = { onAction(SettingsUiAction.CapturesRequested) },
        )
        SettingsOptionRow(
            label = stringResource(R.string.storage_manage_containers),
            enabled = !state.isCleaningStorage,
            onClick = { onAction(SettingsUiAction.CaltaniaContainerManagerRequested) },
        )
        SettingsOptionRow(
            label = stringResource(R.string.storage_manage_transfers),
            enabled = !state.isCleaningStorage,
            onClick = { onAction(SettingsUiAction.BackupRequested) },
        )
    }
    // The status row appears only when a cleanup message exists; storageCleanupIsError picks its
    // error styling.
    state.storageCleanupMessage?.let { message ->
        SettingsStatusMessage(message, isError = state.storageCleanupIsError)
    }
    StorageCacheSelection(state = state, onAction = onAction)
    SettingsSection(stringResource(R.string.storage_breakdown_title)) {
        // Loading, Unavailable and Ready each render differently; only Ready carries a snapshot to
        // read.
        when (val inventory = state.storage) {
            StorageInventoryUiState.Loading -> {
                SettingsBodyCopy(stringResource(R.string.storage_inventory_loading))
            }

            StorageInventoryUiState.Unavailable -> {
                SettingsStatusMessage(
                    text = stringResource(R.string.storage_inventory_unavailable),
                    isError = true,
                )
            }

            is StorageInventoryUiState.Ready -> {
                val snapshot = inventory.snapshot
                SettingsValueRow(stringResource(R.string.storage_app_data_total), formatMeasurement(snapshot.appDataTotal))
                SettingsValueRow(stringResource(R.string.storage_apk_size), formatMeasurement(snapshot.applicationPackage))
                SettingsBodyCopy(stringResource(R.string.storage_app_data_scope))
                SettingsValueRow(stringResource(R.string.storage_game_content), formatMeasurement(snapshot.gameContent))
                SettingsValueRow(stringResource(R.string.storage_environments), formatMeasurement(snapshot.environments))
                SettingsValueRow(stringResource(R.string.storage_saves), formatMeasurement(snapshot.saves))
                SettingsValueRow(stringResource(R.string.storage_caches), formatMeasurement(snapshot.caches))
                SettingsValueRow(
                    stringResource(R.string.storage_shader_kept),
                    formatMeasurement(snapshot.protectedShaderCaches),
                )
                SettingsBodyCopy(stringResource(R.string.storage_shader_reason))
                SettingsValueRow(stringResource(R.string.storage_captures_reports), formatMeasurement(snapshot.capturesAndReports))
                SettingsValueRow(stringResource(R.string.storage_product_data), formatMeasurement(snapshot.productData))
                SettingsValueRow(
                    stringResource(R.string.storage_unclassified_managed),
                    formatMeasurement(snapshot.unclassifiedManaged),
                )
                // Free and total space are plain byte counts, not measurements, so they skip the
                // quality labels and always show a size.
                SettingsValueRow(stringResource(R.string.storage_free_space), formatBytes(snapshot.availableBytes))
                SettingsValueRow(stringResource(R.string.storage_total_space), formatBytes(snapshot.totalBytes))
                // A non-empty issues list means some figures may be incomplete, so a notice is
                // added below them.
                if (snapshot.issues.isNotEmpty()) {
                    SettingsBodyCopy(stringResource(R.string.storage_inventory_partial_notice))
                }
            }
        }
        // Sits outside the when, so this notice shows in every inventory state.
        SettingsBodyCopy(stringResource(R.string.storage_inventory_readonly_notice))
    }
    SettingsSection("winNS 账号与云服务") {
        // Locks during both saving and cleaning, while the two rows below lock only during saving.
        SettingsOptionRow(
            label = stringResource(R.string.membership_center),
            value = stringResource(R.string.membership_center_description),
            enabled = !state.saving && !state.isCleaningStorage,
            onClick = { onAction(SettingsUiAction.MembershipRequested) },
        )
        SettingsOptionRow(
            label = "winNS 官方账号",
            value = "登录 / 用户中心 / 设备状态",
            enabled = !state.saving,
            onClick = { onAction(SettingsUiAction.AccountRequested) },
        )
        SettingsOptionRow(
            label = "云盘与备份",
            value = "百度网盘 · 游戏归档 · 云存档",
            enabled = !state.saving,
            onClick = { onAction(SettingsUiAction.BackupRequested) },
        )
    }
    SettingsSection("受管存储与空间清理") {
        // Refresh is blocked during cleanup so a new inventory isn't requested mid-clean.
        SettingsOptionRow(stringResource(R.string.storage_action_refresh), enabled = !state.isCleaningStorage, onClick = { onAction(SettingsUiAction.RefreshStorageInventory) })
        // The value text switches to a progress note while cleaning. Like the cache row, it also
        // locks while a cleanup dialog is open.
        SettingsOptionRow(
            label = "清理已安装游戏的安装暂存",
            value = if (state.isCleaningStorage) "正在确认或清理安全范围…" else "仅限有完整安装凭证且无任务引用的暂存文件",
            enabled = !state.isCleaningStorage && state.storageCleanupDialog == null,
            onClick = { onAction(SettingsUiAction.CleanOrphanedResidue) },
        )
    }
}

/**
 * Composable only because it calls stringResource. UNKNOWN needs no bytes, but every other quality
 * requires measurement.bytes to be non-null, and requireNotNull throws IllegalArgumentException if
 * it is missing.
 */
@Composable
private fun formatMeasurement(measurement: StorageMeasurement): String = when (measurement.quality) {
    StorageMeasurementQuality.UNKNOWN -> stringResource(R.string.storage_value_unknown)

    StorageMeasurementQuality.MEASURED -> formatBytes(requireNotNull(measurement.bytes))

    // ESTIMATED and PARTIAL wrap the same formatted size in different label templates.
    StorageMeasurementQuality.ESTIMATED -> stringResource(
        R.string.storage_value_estimated,
        formatBytes(requireNotNull(measurement.bytes)),
    )

    StorageMeasurementQuality.PARTIAL -> stringResource(
        R.string.storage_value_partial,
        formatBytes(requireNotNull(measurement.bytes)),
    )
}

/**
 * Uses binary units: 1,572,864 bytes is 1.5 MiB and prints "1.5 MB", while 1,610,612,736 bytes is
 * 1536 MiB, which reaches the 1024 threshold and prints "1.5 GB". Zero prints "0.0 MB".
 */
private fun formatBytes(bytes: Long): String {
    val megabytes = bytes.toDouble() / (1024.0 * 1024.0)
    return if (megabytes >= 1024.0) {
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        String.format(Locale.US, "%.1f GB", megabytes / 1024.0)
    } else {
        // The choice of unit is made before rounding, so a value just under 1024 MiB can still
        // print as "1024.0 MB".
        String.format(Locale.US, "%.1f MB", megabytes)
    }
}

/**
 * Takes no parameters and raises no actions; it shows fixed privacy text in a single section.
 */
@Composable
fun PrivacySettingsPane() {
    SettingsSection(stringResource(R.string.privacy_local_title)) {
        settingsInformationPanesContent()
        SettingsBodyCopy(
            "Material You 仅使用本机桌面背景生成系统主题；如果系统壁纸不可读，会自动使用默认 winNS 主题。",
        )
        SettingsBodyCopy(
            "开始页是本地本机连接页。没有由我们运营的模拟环境，也不会自动开始采集截图或音视频。",
        )
        SettingsBodyCopy(
            "本机截图录制需要你手动启动，并在录制过程中显示悬浮停止按钮。分享占位不会删除或移动截图文件。",
        )
    }
}
