/*
 * Turns repository preference snapshots and screen actions into one ControllersUiState stream, and
 * sends one-shot effects such as navigation through a buffered channel. An init collector adopts
 * each repository snapshot unless the echo queue claims it or a save is still running.
 * saveConfiguration applies a change locally first, writes it through the repository in a
 * coroutine, then adopts the committed value or, on failure, restores the earlier value or a
 * snapshot seen during the write. The collector and the save job share productPreferences,
 * preferencesLoaded, both revision counters and the echo queue.
 */
package dev.obnofen.feature.controllers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import dev.obnofen.core.domain.ProductPreferences
import dev.obnofen.core.domain.UserPreferencesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update

// Reports navigation and external screens through its effects channel.
class ControllersViewModel(
    private val preferences: UserPreferencesRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow(ControllersUiState())
    val state: StateFlow<ControllersUiState> = mutableState.asStateFlow()

    /**
     * trySend on a buffered channel returns without suspending, so onAction stays synchronous;
     * receiveAsFlow hands each effect to only one collector.
     */
    private val effectsChannel = Channel<ControllersUiEffect>(Channel.BUFFERED)
    val effects: Flow<ControllersUiEffect> = effectsChannel.receiveAsFlow()

    private var productPreferences = ProductPreferences()
    private var preferencesLoaded = false
    /**
     * Counts every snapshot received, including echoes and ones skipped during a save; a failed
     * save compares it with its value from before the write.
     */
    private var repositoryObservationRevision = 0L
    private var latestRepositoryPreferences: ProductPreferences? = null
    /**
     * Records committed values so that the collector can skip the repository re-emitting a value
     * this model already applied.
     */
    private val committedEchoes = ControllerPreferenceEchoQueue()
    private var nextCommitRevision = 0L
    private var saveJob: Job? = null

    init {
        viewModelScope.launch {
            preferences.observeProductPreferences()
                .catch { error ->
                    mutableState.update {
                        // preferencesLoaded stays false here, so saveConfiguration ignores every
                        // change request after a load failure.
                        it.copy(
                            configurationLoading = false,
                            error = error.message ?: "Could not load controller settings",
                        )
                    }
                }
                .collect { nextPreferences ->
                    repositoryObservationRevision += 1
                    latestRepositoryPreferences = nextPreferences
                    // Example: a save commits C and records it; when the repository then emits C,
                    // consume matches it and no state update follows.
                    if (committedEchoes.consume(nextPreferences)) return@collect
                    // While a save is active, its own outcome decides the local state; do not
                    // splice a repository snapshot into it.
                    if (saveJob?.isActive == true) return@collect
                    // A snapshot that is not a recorded echo is newer outside data, so any
                    // recorded echoes are stale.
                    committedEchoes.clear()
                    productPreferences = nextPreferences
                    // This is the only place that enables saving, so no write can start before the
                    // first snapshot arrives.
                    preferencesLoaded = true
                    mutableState.update { current ->
                        current.copy(
                            configurationLoading = false,
                            saving = false,
                            configuration = nextPreferences.toControllerConfigurationUi(),
                            error = null,
                        )
                    }
                }
        }
    }

    fun onAction(action: ControllersUiAction) {
        when (action) {
            ControllersUiAction.Back -> handleBack()
            ControllersUiAction.OpenBluetooth -> effectsChannel.trySend(ControllersUiEffect.OpenBluetooth)
            ControllersUiAction.OpenInputProfiles -> effectsChannel.trySend(ControllersUiEffect.OpenInputProfiles)
            ControllersUiAction.OpenGames -> effectsChannel.trySend(ControllersUiEffect.OpenGames)
            is ControllersUiAction.PageRequested -> {
                // Page changes are ignored while a save is in flight.
                if (!state.value.saving) {
                    mutableState.update { it.copy(page = action.page) }
                }
            }
            is ControllersUiAction.DeviceSelected -> {
                // An id that is not among the current devices clears the selection to null instead
                // of keeping the old one.
                mutableState.update { current ->
                    val selected = action.id.takeIf { id ->
                        current.devices.any { it.deviceId == id }
                    }
                    current.copy(selectedDeviceId = selected)
                }
            }
            is ControllersUiAction.DevicesChanged -> {
                // withDevices sorts by name and keeps the selection only if that device is still
                // listed, otherwise picks the first or null.
                mutableState.update { current -> current.withDevices(action.devices) }
            }
            is ControllersUiAction.InputObserved -> {
                mutableState.update { it.copy(lastInputLabel = action.label) }
            }
            is ControllersUiAction.LayoutPresetSelected -> saveConfiguration { current ->
                current.copy(
                    confirmButton = action.preset.toConfirmButtonPreference(),
                )
            }
        }
    }

    private fun handleBack() {
        val current = state.value
        // Back does nothing during a save; otherwise a sub-page returns to OVERVIEW and OVERVIEW
        // leaves the screen.
        if (current.saving) return
        if (current.page == ControllersPage.OVERVIEW) {
            effectsChannel.trySend(ControllersUiEffect.NavigateBack)
        } else {
            mutableState.update { it.copy(page = ControllersPage.OVERVIEW) }
        }
    }

    private fun saveConfiguration(transform: (ProductPreferences) -> ProductPreferences) {
        // One save at a time: a change requested while a save runs is dropped, not queued.
        if (!preferencesLoaded || saveJob?.isActive == true) return
        val rollback = productPreferences
        val next = transform(rollback)
        // A transform that changes nothing starts no write.
        if (next == rollback) return

        // The new value is shown before the write finishes and is replaced by the committed or
        // recovered value later.
        productPreferences = next
        mutableState.update {
            it.copy(
                configuration = next.toControllerConfigurationUi(),
                saving = true,
                error = null,
            )
        }

        val observationBeforeWrite = repositoryObservationRevision
        nextCommitRevision += 1
        val revision = nextCommitRevision
        saveJob = viewModelScope.launch {
            try {
                // The same transform is applied again to whatever the repository holds, so
                // committed may differ from next.
                val committed = preferences.updateProductPreferences(transform)
                productPreferences = committed
                // If the collector already saw committed while the save ran, that echo has passed,
                // so nothing is recorded.
                if (latestRepositoryPreferences != committed) {
                    committedEchoes.record(revision, committed)
                }
                mutableState.update {
                    it.copy(
                        configuration = committed.toControllerConfigurationUi(),
                        saving = false,
                    )
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of being
                // reported as a save error.
                throw cause
            } catch (cause: Throwable) {
                // If external data changed while this write was active, restoring `rollback`
                // would discard that newer truth. Preserve the failure signal, but adopt the
                // already-observed repository snapshot instead.
                val externalDuringWrite = if (repositoryObservationRevision > observationBeforeWrite) {
                    // Example: revision 5 before the write and 6 after a snapshot arrives during a
                    // failing write, so that snapshot is adopted instead of rollback.
                    latestRepositoryPreferences
                } else {
                    null
                }
                val recovered = externalDuringWrite ?: rollback
                productPreferences = recovered
                // Recorded echoes describe an older repository state once the outside snapshot is
                // adopted.
                if (externalDuringWrite != null) committedEchoes.clear()
                mutableState.update {
                    it.copy(
                        configuration = recovered.toControllerConfigurationUi(),
                        saving = false,
                        error = cause.message ?: "Could not save controller settings",
                    )
                }
            }
        }
    }

    /**
     * Lets ViewModelProvider build the model with its repository dependency.
     */
    class Factory(
        private val preferences: UserPreferencesRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ControllersViewModel(preferences) as T
        }
    }
}
