package dev.obnofen.feature.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.backup.repository.TransferTaskRepository
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BackupViewModel(
    private val overview: ReadBackupOverviewUseCase,
    private val actions: ControlBackupTaskUseCase,
    private val services: BackupServices,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val tasks: TransferTaskRepository = InMemoryTransferTaskRepository(),
) : ViewModel() {
    private val speedSamples = mutableMapOf<String, TaskSample>()
    private val progressSamples = mutableMapOf<String, Long>()
    private var latestEnabledSettings: PcSettings? = null
    private var recoverySyncInProgress = false
    private val effectChannel = Channel<BackupUiEffect>(Channel.BUFFERED)
    private val overviewSequence = AtomicLong()
    private val baiduDirectoryRevision = AtomicLong()

    /**
     * receiveAsFlow hands each effect to only one collector, so a toast is shown once.
     */
    val effects = effectChannel.receiveAsFlow()

    suspend fun searchCatalog(query: String) = withContext(ioDispatcher) { services.searchCatalogGames(query) }

    private fun downloadAndInstallBaiduUserFile(file: BaiduUserFileItem, targetContainerId: Int?, customGameId: String?, customGameTitle: String?) {
        viewModelScope.launch {
            try {
                services.enqueueBaiduUserFileTask(file, targetContainerId, customGameId, customGameTitle)
                val successMsg = if (targetContainerId != null) {
                    "已加入下载，完成后将自动安装到选定容器"
                } else {
                    "已加入下载，下载完成后可选择容器安装"
                }
                // trySend never suspends. If the buffer is full, the toast is dropped rather than
                // blocking this coroutine.
                effectChannel.trySend(BackupUiEffect.ShowToast(successMsg))
                // Refresh and polling run only when enqueueing succeeded. A thrown error skips
                // both.
                refreshTasksSilently()
                checkAndStartPolling()
            } catch (error: Exception) {
                effectChannel.trySend(BackupUiEffect.ShowToast("加入传输任务失败: ${error.message}"))
            }
        }
    }

    private fun installDownloadedTask(taskId: TransferTaskId, targetContainerId: Int? = null) {
        viewModelScope.launch {
            try {
                effectChannel.trySend(BackupUiEffect.ShowToast("正在配置电脑环境并安装游戏..."))
                // Lookup, install and delete run together on the IO dispatcher. The task is
                // deleted only after the install call returns true. Any failure throws, keeps the
                // task and shows the error toast.
                withContext(ioDispatcher) {
                val task = tasks.snapshot().firstOrNull { it.id == taskId }
                    ?: error("本地下载任务不存在")
                val remoteFile = services.currentSettings().remoteDownloadRoot.remoteDirectory.joinPath(task.localFileName)
                // An explicit container argument overrides the one stored on the task. If both are
                // null, null is passed to the install call.
                val containerId = targetContainerId ?: task.targetContainerId?.toInt()
                if (!services.installDownloadedTextureFile(remoteFile, containerId)) error("电脑端安装任务启动失败")
                tasks.delete(taskId)
                }
                refreshTasksSilently()
                checkAndStartPolling()
            } catch (error: Exception) {
                effectChannel.trySend(BackupUiEffect.ShowToast("启动安装失败: ${error.message}"))
            }
        }
    }

    // Tags the loaded overview with a fresh, increasing sequence number.
    private suspend fun readSequencedOverview(onStage: (Long, BackupOverviewStage) -> Unit = { _, _ -> }): SequencedOverview {
        // The number is taken before loading starts, so a later call always gets a higher one even
        // if it finishes first. onStage reports with this same number.
        val sequence = overviewSequence.incrementAndGet()
        val fresh = withContext(ioDispatcher) {
            overview { stage -> onStage(sequence, stage) }
        }
        return SequencedOverview(sequence, fresh)
    }

    private data class TaskSample(
        val timeMillis: Long,
        val bytes: Long,
        val smoothedSpeed: Long,
    )

    private data class SequencedOverview(
        val sequence: Long,
        val fresh: BackupUiState,
    )

    internal data class BaiduDeleteSnapshot(
        val file: BaiduUserFileItem,
        val directory: String,
        val revision: Long,
    )

    class Factory(
        private val services: BackupServices,
        private val tasks: TransferTaskRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // This throws IllegalArgumentException for any other class, which keeps the unchecked
            // cast below sound.
            require(modelClass.isAssignableFrom(BackupViewModel::class.java))
            return BackupViewModel(
                overview = ReadBackupOverviewUseCase(services, tasks),
                actions = ControlBackupTaskUseCase(services),
                services = services,
                tasks = tasks,
            ) as T
        }
    }
}
