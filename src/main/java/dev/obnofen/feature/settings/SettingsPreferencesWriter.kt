/*
 * Writes settings changes to the repository one at a time while showing them in the UI state
 * before they are stored. update and persist set the displayed value and chain their mutation onto
 * any queued one, and they start a single drain coroutine if none is active. drainWrites takes the
 * queued chain, writes it, and loops while more mutations arrive. onRepositoryValue adopts
 * repository emissions only when no local write is queued or running, and skips stored results the
 * drain recorded as echoes of its own commits. All state is held in plain vars with no locking.
 */
package dev.obnofen.feature.settings

import dev.obnofen.core.domain.ProductPreferences
import dev.obnofen.core.domain.UserPreferencesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsPreferencesWriter(
    private val repository: UserPreferencesRepository,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<SettingsUiState>
) {
    /**
     * Latest value the UI should show; update applies its transform to this value to get the
     * optimistic result.
     */
    private var desired: ProductPreferences = state.value.preferences
    /**
     * Composed mutations not yet handed to the repository; null means nothing is queued.
     */
    private var pendingMutation: ((ProductPreferences) -> ProductPreferences)? = null
    private var writeJob: Job? = null
    private var nextCommitRevision = 0L
    /**
     * Counts repository emissions, so drainWrites can tell whether one arrived while its write was
     * running.
     */
    private var repositoryObservationRevision = 0L
    private var latestRepositoryValue: ProductPreferences? = null
    /**
     * Holds stored results of commits that differed from the last observed repository value, so
     * their later emission is skipped.
     */
    private val committedEchoes = PreferenceCommitEchoQueue()

    fun onRepositoryValue(value: ProductPreferences) {
        repositoryObservationRevision += 1L
        latestRepositoryValue = value
        // Values that only echo our own committed writes are skipped.
        if (committedEchoes.consume(value)) return
        // While a local write is queued or running, the emission is ignored for display but kept
        // in latestRepositoryValue for the failure fallback.
        val hasLocalWrite = writeJob?.isActive == true || pendingMutation != null
        if (!hasLocalWrite) {
            // Once an outside value is adopted, any recorded echoes are dropped.
            committedEchoes.clear()
            desired = value
            state.update { current ->
                current.copy(preferences = value, saving = false)
            }
        }
    }

    fun update(transform: (ProductPreferences) -> ProductPreferences) {
        // The transform is queued as well, so it is applied again to the stored value rather than
        // to this optimistic snapshot.
        enqueue(transform, transform(desired))
    }

    fun persist(value: ProductPreferences) {
        // A constant mutation overrides the results of any mutations chained before it.
        enqueue({ value }, value)
    }

    private fun enqueue(
        transform: (ProductPreferences) -> ProductPreferences,
        optimisticValue: ProductPreferences
    ) {
        desired = optimisticValue
        val previousMutation = pendingMutation
        // Chain the new mutation after any that are still waiting to be written.
        pendingMutation = if (previousMutation == null) {
            transform
        } else {
            { preferences -> transform(previousMutation(preferences)) }
        }
        state.update { current ->
            current.copy(preferences = optimisticValue, saving = true, error = null)
        }
        // Only one drain runs at a time; an active loop picks up the new pendingMutation itself.
        if (writeJob?.isActive != true) {
            writeJob = scope.launch {
                drainWrites()
            }
        }
    }

    private suspend fun drainWrites() {
        while (true) {
            // enqueue sets pendingMutation before launching, and both continue paths leave it
            // non-null.
            val writeMutation = checkNotNull(pendingMutation)
            pendingMutation = null
            val observationRevisionBeforeWrite = repositoryObservationRevision
            nextCommitRevision += 1L
            val commitRevision = nextCommitRevision
            try {
                val stored = repository.updateProductPreferences(writeMutation)

                // If the repository already emitted this exact value during the write, there is no
                // echo left to skip.
                if (latestRepositoryValue != stored) {
                    committedEchoes.record(commitRevision, stored)
                }
                val hasQueuedWrite = pendingMutation != null
                if (hasQueuedWrite) {
                    val queuedMutation = pendingMutation
                    // Queued mutations are replayed on the stored result; for example, a stored
                    // dark theme plus a queued large-font change gives a dark, large-font value.
                    desired = checkNotNull(queuedMutation)(stored)
                    state.update { current ->
                        current.copy(preferences = desired)
                    }
                    continue
                }

                // Saving ends only when no further mutation is queued.
                desired = stored
                state.update { current ->
                    current.copy(preferences = stored, saving = false)
                }
                return
            } catch (error: CancellationException) {
                // Cancellation propagates instead of being shown as a save error.
                throw error
            } catch (error: Throwable) {
                val hasQueuedWrite = pendingMutation != null
                if (hasQueuedWrite) {
                    // Retry the failed mutation together with the ones queued behind it.
                    val queuedMutation = checkNotNull(pendingMutation)
                    pendingMutation = { preferences ->
                        queuedMutation(writeMutation(preferences))
                    }
                    continue
                }
                // A repository emission observed during the failed write replaces the display;
                // otherwise the optimistic value stays shown alongside the error.
                val repositoryValueDuringWrite = if (
                    repositoryObservationRevision > observationRevisionBeforeWrite
                ) latestRepositoryValue else null
                if (repositoryValueDuringWrite != null) {
                    committedEchoes.clear()
                    desired = repositoryValueDuringWrite
                }
                state.update { current ->
                    val fallbackValue = repositoryValueDuringWrite ?: current.preferences
                    current.copy(
                        preferences = fallbackValue,
                        saving = false,
                        error = error.message ?: "Could not save settings"
                    )
                }
                return
            }
        }
    }
}
