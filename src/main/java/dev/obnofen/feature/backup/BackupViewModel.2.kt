package dev.obnofen.feature.backup

import androidx.lifecycle.ViewModel
import dev.obnofen.core.backup.repository.TransferTaskRepository
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class BackupViewModel internal constructor(
    private val overview: ReadBackupOverviewUseCase,
    private val control: ControlBackupTaskUseCase,
    private val services: BackupServices,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val tasks: TransferTaskRepository? = null,
) : ViewModel() {
    private val mutableState = MutableStateFlow(BackupUiState())
    val state: StateFlow<BackupUiState> = mutableState.asStateFlow()
    private val effectChannel = Channel<BackupEffect>(Channel.BUFFERED)
    val effects: Flow<BackupEffect> = effectChannel.receiveAsFlow()
    private val entryLock = Any()
    private val consumedEntryRequests = mutableSetOf<Any>()
    private val overviewSequence = AtomicLong()
    private val lastCommittedSequence = AtomicLong()
    private val taskSamples = ConcurrentHashMap<String, TransferTaskSample>()

    /**
     * Kotlin runs this block in declaration order, so the properties declared below it are not yet
     * initialized when refresh() starts.
     */
    init {
        refresh()
    }

    private val promptedTaskIds = mutableSetOf<String>()
    private var pendingEntry: BackupEntryRequest? = null
    @Volatile private var entryAccountGeneration: Long? = null
    private var operationInFlight = false
    private var accountOperationInFlight = false
    private var authorizationOperationInFlight = false
    private var pendingBaiduDeleteSnapshot: BaiduDeleteSnapshot? = null
    private var baiduDeleteRequiresRefresh = false
    private var baiduUserFilesRevision = 0L
    private var baiduInstallJob: Job? = null
    private var tasksPollingJob: Job? = null
    /**
     * With no generation recorded yet, every generation matches.
     */
    fun matchesAccountGeneration(generation: Long): Boolean =
        entryAccountGeneration?.let { it == generation } ?: true

    fun onAccountGenerationChanged(generation: Long) {
        val shouldRefresh = synchronized(entryLock) {
            // The first call only records the generation. Only a later, different value resets
            // state.
            val changed = entryAccountGeneration?.let { it != generation } ?: false
            entryAccountGeneration = generation
            if (!changed) return@synchronized false
            pendingEntry = null
            // Advancing the sequence lets overview results started under the previous account be
            // told apart from newer ones.
            overviewSequence.incrementAndGet()
            baiduUserFilesRevision += 1L
            // Reset the state to defaults, keeping only the current navigation.
            mutableState.update {
                BackupUiState(
                    section = it.section,
                    cloudLibraryTab = it.cloudLibraryTab,
                )
            }
            true
        }
        if (shouldRefresh) {
            operationInFlight = false
            refresh()
        }
    }

    fun openEntry(request: BackupEntryRequest) {
        synchronized(entryLock) {
            // A request id already seen is ignored, so replaying the same entry has no effect.
            if (!consumedEntryRequests.add(request.requestId)) return
            // Remember only the most recent 64 request ids.
            while (consumedEntryRequests.size > 64) {
                // mutableSetOf keeps insertion order, so first() is the oldest id. Adding a 65th
                // id evicts the first one added.
                consumedEntryRequests.remove(consumedEntryRequests.first())
            }
            val targetLibrary = request.targetTab
            // Only an uploaded-games entry with a gameId stays pending. Any other entry clears a
            // previous pending one.
            pendingEntry = request.takeIf {
                targetLibrary == CloudLibraryTab.UPLOADED_GAMES && it.gameId != null
            }
            mutableState.update {
                it.copy(
                    section = BackupSection.GAME_ARCHIVES,
                    cloudLibraryTab = targetLibrary,
                    selectedGameId = null,
                    selectedArchiveId = null,
                    deleteSelectedGame = false,
                    baiduInstalledGameLibrary = null,
                    actionIssue = null,
                    baiduInstalledGameIssue = null,
                )
            }
        }
        // If the game is not yet listed, the entry stays pending, and the refresh below reloads
        // the list.
        resolvePendingEntry()
        val shouldRefresh = synchronized(entryLock) { pendingEntry != null }
        if (shouldRefresh) {
            refresh()
        }
    }

    /**
     * Selects only when exactly one archived game matches. Zero or duplicate matches keep it
     * pending unless force, which then reports the archive action as unavailable.
     */
    private fun resolvePendingEntry(force: Boolean = false) {
        synchronized(entryLock) {
            val request = pendingEntry ?: return
            val gameId = request.gameId ?: return
            val matchCount = state.value.archivedGames.count { it.gameId == gameId }
            val found = matchCount == 1
            if (!found && !force) return
            pendingEntry = null
            mutableState.update {
                // The count is checked again because the state may have changed since it was read
                // above.
                if (found && it.archivedGames.count { item -> item.gameId == gameId } == 1) {
                    it.copy(
                        selectedGameId = gameId,
                        actionIssue = null,
                    )
                } else {
                    it.copy(
                        selectedGameId = null,
                        actionIssue = BackupIssue.ARCHIVE_ACTION_UNAVAILABLE,
                    )
                }
            }
        }
    }

    private data class TransferTaskSample(
        val bytes: Long,
        val atMillis: Long,
        val expiresAtMillis: Long,
        val generation: Int,
    )
}
