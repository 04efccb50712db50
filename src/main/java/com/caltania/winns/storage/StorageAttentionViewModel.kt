/*
 * Runs a storage-shortage dialog for a screen. Change signals from the port, and a return to the
 * foreground, start a debounced check. That check shows either the first task paused for space or
 * a throttled general prompt about low space or leftover installers. User actions share one busy
 * flag and all end in actionFinished, which re-arms the check once no dialog remains. While a
 * dialog is showing, checks are suppressed. The fields selected, latestPreview and installerPrompt
 * are set together with the dialog, because confirm and buildDialog read them later.
 */
package com.caltania.winns.storage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import dev.obnofen.core.domain.CacheCleanupPreview
import dev.obnofen.core.domain.StorageCleanupReport
import dev.obnofen.feature.settings.StorageCleanupDialogState
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * now is the clock for the 24-hour prompt throttle and can be injected; Factory always uses the
 * system clock.
 */
internal class StorageAttentionViewModel(
    private val port: StorageAttentionPort,
    private val now: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    // Null means no dialog. scheduleRefresh does nothing unless this is null, so a dialog on
    // screen blocks further checks.
    private val mutableDialog = MutableStateFlow<StorageCleanupDialogState?>(null)

    val dialog: StateFlow<StorageCleanupDialogState?> = mutableDialog.asStateFlow()

    // Carries one-off effects. receiveAsFlow hands each effect to a single collector only once.
    private val effectChannel = Channel<StorageAttentionEffect>(Channel.BUFFERED)

    val effects: Flow<StorageAttentionEffect> = effectChannel.receiveAsFlow()

    // Holds the pending debounced check. Each scheduleRefresh cancels it and replaces it, so only
    // the most recent signal leads to a check.
    private var refreshJob: Job? = null

    // The paused task shown in the current dialog. It is null for general low-space or installer
    // prompts.
    private var selected: StorageAttentionNeed? = null

    private var latestPreview: CacheCleanupPreview? = null

    // True only while the dialog is an installer-residue prompt. It gates keepInstallers, and
    // buildDialog reads it, so it is assigned before every buildDialog call.
    private var installerPrompt: Boolean = false

    // Set by dismiss, keepInstallers and confirm until actionFinished runs. It blocks both new
    // checks and further actions.
    private var busy: Boolean = false

    private var foreground: Boolean = false

    fun setForeground(value: Boolean) {
        foreground = value
        // Going to the background cancels a pending check instead of letting it show a dialog
        // off-screen.
        if (value) scheduleRefresh() else refreshJob?.cancel()
    }

    init {
        viewModelScope.launch {
            port.changes.collect {
                if (foreground && !busy && mutableDialog.value == null) {
                    scheduleRefresh()
                }
            }
        }
    }

    private fun scheduleRefresh() {
        if (busy || mutableDialog.value != null) return
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // Debounce: a burst of signals within 250 ms cancels the earlier jobs, leaving one
            // check.
            delay(250L)
            if (!foreground || port.runtimeActive()) return@launch
            try {
                val need = port.pending().firstOrNull()
                val preview = port.preview(need?.taskId)
                // Re-checked after the suspending port calls, because the screen may have left the
                // foreground or a dialog may have appeared in the meantime.
                if (!foreground || port.runtimeActive() || mutableDialog.value != null) return@launch
                if (need != null) {
                    selected = need
                    latestPreview = preview
                    installerPrompt = false
                    mutableDialog.value = buildDialog(need, preview)
                    return@launch
                }
                // Each kind keeps its own last-prompt time, so low-space and installer prompts are
                // throttled separately.
                val currentTime = now()
                val lowOnSpace = isLowSpace(preview.availableBytes, preview.totalBytes)
                val kind = if (lowOnSpace) "low-space" else "installed-packages"
                val lastPrompt = port.lastPromptAt(kind)
                val shouldPrompt = when {
                    // Without low space and without installer bytes there is nothing to offer.
                    !lowOnSpace && preview.installedPackageBytes <= 0L -> false
                    // Suppresses a repeat within 24 hours. Example: last prompt at 1,000,000 ms
                    // and now 4,600,000 ms gives a 1-hour gap, so no prompt. A last time of 0, or
                    // a clock that is behind the last time, allows the prompt.
                    lastPrompt > 0L && currentTime >= lastPrompt && currentTime - lastPrompt < 24L * 60L * 60L * 1000L -> false
                    else -> true
                }
                if (shouldPrompt) {
                    selected = null
                    latestPreview = preview
                    installerPrompt = !lowOnSpace
                    // Recorded before the dialog is shown, so the throttle window starts even if
                    // the user ignores the prompt.
                    port.recordPrompt(kind, currentTime)
                    mutableDialog.value = buildDialog(null, preview)
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancellation from debounce or backgrounding is not swallowed by
                // the general catch below.
                throw cancellation
            } catch (_: Exception) {
                // Preserve the storage preconditions and retry on a later signal.
            }
        }
    }

    // The task id is captured before launching. Only task dialogs persist the dismissal through
    // the port. On failure the dialog stays open with an error status, and busy is still cleared
    // in finally.
    fun dismiss() {
        if (busy || mutableDialog.value == null) return
        val taskId = selected?.taskId
        busy = true
        viewModelScope.launch {
            try {
                taskId?.let { port.dismiss(it) }
                mutableDialog.value = null
                selected = null
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                mutableDialog.value = mutableDialog.value?.copy(
                    statusMessage = "暂时无法保存提醒状态，请稍后再试",
                )
            } finally {
                actionFinished()
            }
        }
    }

    // Accepted only while an installer prompt is showing. On success the dialog closes; on failure
    // busy is reset in the dialog and a retry message is shown.
    fun keepInstallers() {
        if (busy || !installerPrompt || mutableDialog.value == null) return
        busy = true
        mutableDialog.value = mutableDialog.value?.copy(busy = true)
        viewModelScope.launch {
            try {
                port.keepInstallers()
                mutableDialog.value = null
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                mutableDialog.value = mutableDialog.value?.copy(
                    busy = false,
                    statusMessage = "保留设置未保存，请重试",
                )
            } finally {
                actionFinished()
            }
        }
    }

    fun confirm() {
        if (busy || mutableDialog.value?.canConfirm != true) return
        val need = selected
        // Without a stored preview there is nothing to act on.
        val preview = latestPreview ?: return
        // Nothing can be reclaimed, and either there is no task or space is still short. Example:
        // reclaimable 0, required 5e9, available 3e9. The dialog closes and storage management is
        // requested instead. With 6e9 available, the code falls through to the recheck path.
        if (preview.reclaimableBytes == 0L &&
            (need == null || preview.availableBytes < need.requiredBytes)
        ) {
            mutableDialog.value = null
            selected = null
            viewModelScope.launch {
                effectChannel.send(StorageAttentionEffect.OPEN_STORAGE_MANAGEMENT)
            }
            return
        }
        busy = true
        mutableDialog.value = mutableDialog.value?.copy(busy = true, statusMessage = null)
        viewModelScope.launch {
            try {
                // Cleaning runs only if something is reclaimable. Otherwise a local report stands
                // in so the recheck path can run.
                val report = if (preview.reclaimableBytes > 0L) {
                    port.clean(need?.taskId)
                } else {
                    StorageCleanupReport(freedBytes = 0L, details = "已重新检查可用空间")
                }
                // General prompt: show a result dialog built from a fresh preview. Continuing
                // stays enabled only while more space is reclaimable, and the installer mode ends
                // so keepInstallers is refused afterwards.
                if (need == null) {
                    val refreshed = port.preview()
                    latestPreview = refreshed
                    mutableDialog.value = buildDialog(null, refreshed).copy(
                        title = "清理结果",
                        message = report.details,
                        confirmLabel = "继续清理",
                        dismissLabel = "完成",
                        canConfirm = refreshed.reclaimableBytes > 0L,
                        installerPrompt = false,
                    )
                    installerPrompt = false
                    return@launch
                }
                // The dialog closes only when both the recheck and the resume succeed.
                val rechecked = port.recheck(need.taskId)
                if (rechecked) {
                    if (port.resume(need.taskId)) {
                        mutableDialog.value = null
                        selected = null
                    } else {
                        mutableDialog.value = mutableDialog.value?.copy(
                            busy = false,
                            statusMessage = "空间已重新检查，但任务未能继续。请在任务列表查看状态并重试。",
                        )
                    }
                } else {
                    // Still short: the dialog is rebuilt from a fresh preview and the remaining
                    // gap is shown. Example: required 5e9, available 4.2e9 gives 800.0 MB.
                    val refreshed = port.preview(need.taskId)
                    latestPreview = refreshed
                    mutableDialog.value = buildDialog(need, refreshed).copy(
                        statusMessage = "${report.details}。当前仍需释放 ${formatBytes((need.requiredBytes - refreshed.availableBytes).coerceAtLeast(0L))}。",
                    )
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                mutableDialog.value = mutableDialog.value?.copy(
                    busy = false,
                    statusMessage = "清理或空间检查未完成，任务保持暂停，请重试。",
                )
            } finally {
                actionFinished()
            }
        }
    }

    private fun actionFinished() {
        busy = false
        // Re-arms checking only if the action left no dialog open.
        if (foreground && mutableDialog.value == null) scheduleRefresh()
    }

    private fun buildDialog(
        need: StorageAttentionNeed?,
        preview: CacheCleanupPreview,
    ): StorageCleanupDialogState {
        val enough = need?.let { preview.availableBytes >= it.requiredBytes } == true
        // Shortfall never goes negative and is 0 without a task. Example: required 5e9, available
        // 2e9 gives 3e9.
        val missing = need?.let { (it.requiredBytes - preview.availableBytes).coerceAtLeast(0L) } ?: 0L
        val details = buildList {
            add("当前可用：${formatBytes(preview.availableBytes)}")
            if (need != null) {
                add("当前阶段所需可用空间（含预留）：${formatBytes(need.requiredBytes)}")
                add("还需释放：${formatBytes(missing)}")
                // Shortfall left after cleaning. Example: missing 3e9, reclaimable 1e9 gives 2e9
                // (2.00 GB). When reclaimable covers the gap this is 0 and the line is omitted.
                val afterCleanup = (missing - minOf(missing, preview.reclaimableBytes)).coerceAtLeast(0L)
                if (afterCleanup > 0L) {
                    add("预计清理后仍需释放：${formatBytes(afterCleanup)}")
                }
            }
            add("预计可安全清理：${formatBytes(preview.reclaimableBytes)}")
            add("其中已安装游戏的安装暂存：${formatBytes(preview.installedPackageBytes)}")
            if (preview.protectedBytes > 0L) {
                add("受保护的任务数据：${formatBytes(preview.protectedBytes)}")
            }
            if (preview.keptPackageBytes > 0L) {
                add("已选择保留的安装包：${formatBytes(preview.keptPackageBytes)}")
            }
        }
        val message = when {
            need != null -> {
                "《${need.title}》因手机空间不足暂停，已保留可恢复进度。\n\n" +
                    "当前可用 ${formatBytes(preview.availableBytes)}，当前阶段需要 ${formatBytes(need.requiredBytes)}，" +
                    "还差 ${formatBytes(missing)}。预计可安全清理 ${formatBytes(preview.reclaimableBytes)}。\n\n" +
                    "清理后重新检查空间，满足条件才继续原任务。"
            }
            installerPrompt -> {
                "发现已完成安装的游戏暂存，可释放约 ${formatBytes(preview.installedPackageBytes)}。" +
                    "可以删除安装暂存，或选择保留。"
            }
            else -> {
                "手机可用空间偏低。可以清理已确认可回收的缓存；游戏、存档及待续传任务会保留。"
            }
        }
        val initialLabel = if (need != null) "空间不足，任务已暂停" else if (installerPrompt) "发现安装包残留" else "手机空间不足"
        // First match wins. With enough space and nothing to reclaim, the label is
        // recheck-and-continue. With nothing to reclaim otherwise, it is manage storage, which
        // matches confirm's branch that opens storage management.
        val confirmLabel = when {
            enough && preview.reclaimableBytes == 0L -> "重新检查并继续"
            preview.reclaimableBytes == 0L -> "管理存储空间"
            // Cleaning is expected to cover the whole shortfall.
            need != null && missing <= preview.reclaimableBytes -> "清理并继续"
            // Task dialogs get the cache label and installer prompts get the delete-installer
            // label.
            need != null || installerPrompt -> need?.let { "清理缓存" } ?: "删除安装暂存"
            else -> "清理缓存"
        }
        return StorageCleanupDialogState(
            title = initialLabel,
            message = message,
            confirmLabel = confirmLabel,
            dismissLabel = "稍后",
            details = details,
            installerPrompt = installerPrompt,
        )
    }

    // Ignores modelClass and always builds this view model with the default clock.
    class Factory(
        private val port: StorageAttentionPort,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            StorageAttentionViewModel(port) as T
    }

    companion object {
        fun isLowSpace(available: Long, total: Long): Boolean {
            if (total <= 0L) return false
            // The threshold is 5% of total, clamped to between 2 GiB and 8 GiB. Examples: a 32 GiB
            // total gives 2 GiB, 64 GiB gives 3.2 GiB, and 256 GiB gives 8 GiB. A non-positive
            // total never counts as low.
            val floor = minOf(8L * 1024L * 1024L * 1024L, total / 20L).coerceAtLeast(2L * 1024L * 1024L * 1024L)
            return available < floor
        }

        /**
         * Uses decimal units with Locale.ROOT, so the decimal point is always a dot. Examples:
         * 1,500,000,000 gives 1.50 GB, 2,345,678 gives 2.3 MB, and 999,999 stays in bytes.
         * Negative values also fall through to bytes.
         */
        fun formatBytes(bytes: Long): String = when {
            bytes >= 1_000_000_000L -> "%.2f GB".format(Locale.ROOT, bytes / 1e9)
            bytes >= 1_000_000L -> "%.1f MB".format(Locale.ROOT, bytes / 1e6)
            else -> "$bytes B"
        }
    }
}
