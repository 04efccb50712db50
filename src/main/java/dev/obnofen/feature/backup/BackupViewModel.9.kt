/*
 * A backup-screen view model that holds its UI state in a state flow, alongside two mutexes, a
 * generation counter, three in-flight flags and a private record pairing an overview snapshot with
 * derived UI fields.
 */
package dev.obnofen.feature.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

internal class BackupViewModel(
    private val baiduProvider: BaiduNetdiskProvider,
    private val accountProvider: WinnsAccountProvider,
    private val archiveManager: BaiduArchiveManager,
    private val cloudConfigProvider: BackupCloudConfigProvider?,
    private val satuditProvider: SatuditBackupProvider,
    private val ioDispatcher: CoroutineDispatcher,
) : ViewModel() {
    private val mutableState = MutableStateFlow(BackupUiState())
    /**
     * The two locks are independent, so holding operationMutex never blocks a coroutine that takes
     * authorizationMutex.
     */
    private val operationMutex = Mutex()
    private val authorizationMutex = Mutex()
    private var stateGeneration = 0L
    private var operationInFlight = false
    private var accountOperationInFlight = false
    private var authorizationOperationInFlight = false
    /**
     * A data class, so equality and copy cover all nine properties; the three nullable fields may
     * be absent.
     */
    private data class SequencedOverview(
        val snapshot: BackupOverviewSnapshot,
        val baseState: BackupUiState,
        val archiveGames: List<BackupArchiveGameUiState>,
        val selectedArchiveGameId: Long?,
        val selectedArchives: List<BackupArchiveUiState>,
        val selectedArchiveStatus: BackupIssue?,
        val tokenDeviceCode: String?,
        val generation: Long,
        val cloudConfig: BackupCloudConfig,
    )
}
