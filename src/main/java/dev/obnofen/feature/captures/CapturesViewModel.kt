/*
 * Drives the captures screen. A stream of artifacts is mapped into list items and merged into one
 * state flow. User actions become either state updates or one-off effects sent through a buffered
 * channel. Longer work (refresh, diagnostic report, preview, export and delete) must first reserve
 * the operationInProgress flag, so only one of these runs at a time. Export takes two steps:
 * reserve the flag and ask for a destination, then run once a token arrives or release on cancel.
 */
package dev.obnofen.feature.captures

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import dev.obnofen.core.domain.CollectDiagnosticReportUseCase
import dev.obnofen.core.domain.DeleteArtifactUseCase
import dev.obnofen.core.domain.ExportArtifactUseCase
import dev.obnofen.core.domain.ObserveArtifactsUseCase
import dev.obnofen.core.domain.ReadArtifactPreviewUseCase
import dev.obnofen.core.domain.RefreshArtifactsUseCase
import dev.obnofen.core.model.ArtifactId
import dev.obnofen.core.model.LocalArtifact
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import dev.obnofen.core.model.ArtifactKind

/**
 * The expression when must cover every filter value, so a new filter value will not compile until
 * it gets a branch here.
 */
private fun CapturesFilter.accepts(
    item: ArtifactItemUi,
): Boolean = when (this) {
    CapturesFilter.ALL -> true
    CapturesFilter.SCREENSHOTS -> item.kind == ArtifactKind.CAPTURE
    CapturesFilter.DIAGNOSTIC_REPORTS -> item.kind == ArtifactKind.DIAGNOSTIC_REPORT
}

class CapturesViewModel(
    observeArtifacts: ObserveArtifactsUseCase,
    private val refreshArtifacts: RefreshArtifactsUseCase,
    private val deleteArtifact: DeleteArtifactUseCase,
    private val exportArtifact: ExportArtifactUseCase,
    private val collectDiagnosticReport: CollectDiagnosticReportUseCase,
    private val readArtifactPreview: ReadArtifactPreviewUseCase,
) : ViewModel() {
    /**
     * Every write goes through update, so the artifact collector and running operations do not
     * overwrite each other's changes.
     */
    private val mutableState = MutableStateFlow(CapturesUiState())
    val state: StateFlow<CapturesUiState> = mutableState.asStateFlow()

    /**
     * Buffered so that effects sent while nothing is collecting wait in the channel. receiveAsFlow
     * hands each effect to only one collector.
     */
    private val effectsChannel = Channel<CapturesUiEffect>(Channel.BUFFERED)
    val effects: Flow<CapturesUiEffect> = effectsChannel.receiveAsFlow()

    init {
        viewModelScope.launch {
            // Each emission replaces the whole list and ends the initial loading state. The
            // selection is recomputed: if the selected id is gone or filtered out, it moves to the
            // first accepted item, or to null when none match.
            observeArtifacts().collect { artifacts ->
                mutableState.update { current ->
                    val items = artifacts
                        .map { artifact: LocalArtifact -> artifact.toArtifactItemUi() }
                    // Keep the selection while it is still visible, otherwise fall back to the first visible item.
                    val selected = current.selectedArtifactId
                        ?.takeIf { id -> items.any { item -> item.id == id && current.filter.accepts(item) } }
                        ?: items.firstOrNull { item -> current.filter.accepts(item) }?.id
                    current.copy(items = items, loading = false, selectedArtifactId = selected)
                }
            }
        }
        // Loading stays true until the first artifact emission arrives or this refresh releases
        // its reservation.
        refresh()
    }

    /**
     * Destination results bypass the busy check because they arrive while the export reservation
     * still holds operationInProgress. Sending them through the check would drop them and leave
     * the flag set.
     */
    fun onAction(action: CapturesUiAction) {
        when (action) {
            is CapturesUiAction.ExportDestinationSelected -> {
                export(action.token)
                return
            }
            CapturesUiAction.ExportDestinationCancelled -> {
                cancelExport()
                return
            }
            else -> Unit
        }
        // While an operation runs, every remaining action, Back included, is dropped rather than
        // queued.
        if (state.value.operationInProgress) return
        when (action) {
            CapturesUiAction.Back -> emit(CapturesUiEffect.NavigateBack)
            CapturesUiAction.Refresh -> {
                mutableState.update { it.copy(filterMenuVisible = false) }
                refresh()
            }
            CapturesUiAction.GenerateDiagnosticReport -> {
                mutableState.update { it.copy(filterMenuVisible = false) }
                generateDiagnosticReport()
            }
            is CapturesUiAction.ArtifactFocused -> mutableState.update { current ->
                if (
                    current.filterMenuVisible ||
                    current.details != null ||
                    current.preview != null ||
                    current.pendingDelete != null
                ) {
                    // Focus changes are ignored while the filter menu, details, preview or delete
                    // confirmation is open, so the selection behind the overlay does not move.
                    current
                } else {
                    current.copy(selectedArtifactId = action.id)
                }
            }
            // Opening the menu closes details and clears the error, so only one overlay shows.
            CapturesUiAction.FilterRequested -> mutableState.update {
                it.copy(filterMenuVisible = true, details = null, error = null)
            }
            is CapturesUiAction.FilterSelected -> mutableState.update { current ->
                val selected = current.selectedArtifactId
                    ?.takeIf { id -> current.items.any { item -> item.id == id && action.filter.accepts(item) } }
                    ?: current.items.firstOrNull { item -> action.filter.accepts(item) }?.id
                // This uses the same selection rule as init, but against the new filter. For
                // example, a selected diagnostic report survives ALL to DIAGNOSTIC_REPORTS, but
                // under SCREENSHOTS the selection moves to the first capture, or to null if there
                // is none.
                current.copy(filter = action.filter, selectedArtifactId = selected, filterMenuVisible = false)
            }
            CapturesUiAction.FilterClosed -> mutableState.update { it.copy(filterMenuVisible = false) }
            is CapturesUiAction.DetailsRequested -> mutableState.update {
                // Opening details also selects the item, so the selection matches what is shown.
                it.copy(details = action.item, selectedArtifactId = action.item.id, error = null)
            }
            CapturesUiAction.DetailsClosed -> mutableState.update { it.copy(details = null) }
            is CapturesUiAction.PreviewRequested -> preview(action.item)
            CapturesUiAction.PreviewClosed -> mutableState.update { it.copy(preview = null) }
            is CapturesUiAction.ExportRequested -> requestExport(action.item)
            is CapturesUiAction.ExportDestinationSelected,
            CapturesUiAction.ExportDestinationCancelled -> Unit
            is CapturesUiAction.DeleteRequested -> mutableState.update {
                // Delete replaces details with a confirmation. Nothing is removed until
                // DeleteConfirmed.
                it.copy(details = null, pendingDelete = action.item, error = null)
            }
            CapturesUiAction.DeleteCancelled -> mutableState.update { it.copy(pendingDelete = null) }
            CapturesUiAction.DeleteConfirmed -> delete()
        }
    }

    /**
     * No artifact id is passed because refresh and report generation target no single artifact.
     */
    private fun refresh() = launchOperation(operationId = null) { refreshArtifacts() }

    private fun generateDiagnosticReport() = launchOperation(operationId = null) { collectDiagnosticReport() }

    private fun preview(item: ArtifactItemUi) =
        launchOperation(operationId = item.id) {
            // Details close inside the operation, so they close only once the reservation has
            // succeeded.
            mutableState.update { it.copy(details = null) }
            // Images need no read: the preview carries an empty text and the item's previewUri.
            if (item.mimeType.startsWith("image/")) {
                mutableState.update { current ->
                    current.copy(
                        preview = ArtifactPreviewUi(
                            item.name,
                            "",
                            item.previewUri,
                        ),
                    )
                }
                return@launchOperation
            }
            // A null preview becomes an exception, so launchReservedOperation reports it as the
            // error text.
            val textPreview = readArtifactPreview(item.id)
                ?: error("Preview is unavailable for this artifact type")
            mutableState.update { current ->
                current.copy(
                    preview = ArtifactPreviewUi(
                        item.name,
                        textPreview,
                    ),
                )
            }
        }

    private fun requestExport(item: ArtifactItemUi) {
        // Only reserves the flag and launches nothing. The flag stays set, with the id remembered,
        // until export or cancelExport handles the picker's answer.
        if (!reserveOperation(operationId = item.id, pendingExportId = item.id)) return
        mutableState.update { it.copy(details = null) }
        emit(CapturesUiEffect.ChooseExportDestination(item.name, item.mimeType))
    }

    private fun export(destinationToken: String) {
        // A token with no pending export is ignored. The id is cleared before launching, so a
        // repeated token cannot start a second export. operationInProgress is still held from
        // requestExport.
        val id = state.value.pendingExportId ?: return
        mutableState.update { it.copy(pendingExportId = null) }
        // getOrThrow turns a failed Result into an exception, so it reaches the shared error
        // handling.
        launchReservedOperation { exportArtifact(id, destinationToken).getOrThrow() }
    }

    private fun cancelExport() {
        // Releases only while an export is waiting, so a stray cancel cannot clear another
        // operation's flag.
        if (state.value.pendingExportId == null) return
        releaseOperation()
    }

    private fun delete() {
        // The item comes from state, not from the action, so a confirm with nothing pending does
        // nothing.
        val item = state.value.pendingDelete ?: return
        val id = item.id
        mutableState.update { it.copy(pendingDelete = null) }
        launchOperation(operationId = id) { deleteArtifact(id) }
    }

    private fun launchOperation(operationId: ArtifactId?, operation: suspend () -> Unit) {
        // If another operation holds the flag, the request is dropped without any error.
        if (!reserveOperation(operationId)) return
        launchReservedOperation(operation)
    }

    private fun reserveOperation(
        operationId: ArtifactId?,
        pendingExportId: ArtifactId? = null,
    ): Boolean {
        if (state.value.operationInProgress) return false
        // Clearing error hides the previous failure. pendingExportId defaults to null, so
        // operations other than export drop any stale export id.
        mutableState.update {
            it.copy(
                operationInProgress = true,
                operationId = operationId,
                pendingExportId = pendingExportId,
                error = null,
            )
        }
        return true
    }

    private fun launchReservedOperation(operation: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                operation()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                // The exception message becomes the error text. If it has none, the class name is
                // used instead, e.g. a bare IllegalArgumentException() shows
                // "IllegalArgumentException".
                mutableState.update { it.copy(error = cause.message ?: cause::class.java.simpleName) }
            } finally {
                releaseOperation()
            }
        }
    }

    private fun releaseOperation() {
        // Loading is also cleared, so a failed first refresh does not keep the screen loading
        // while no artifact emission has arrived.
        mutableState.update {
            it.copy(
                loading = false,
                operationInProgress = false,
                operationId = null,
                pendingExportId = null,
            )
        }
    }

    private fun emit(effect: CapturesUiEffect) {
        // Sending from a new coroutine keeps emit non-suspending for onAction. send suspends only
        // when the buffer is full.
        viewModelScope.launch { effectsChannel.send(effect) }
    }

    /**
     * Supplies the six use cases to a new view model. create ignores modelClass, so the unchecked
     * cast assumes CapturesViewModel was requested.
     */
    class Factory(
        private val observeArtifacts: ObserveArtifactsUseCase,
        private val refreshArtifacts: RefreshArtifactsUseCase,
        private val deleteArtifact: DeleteArtifactUseCase,
        private val exportArtifact: ExportArtifactUseCase,
        private val collectDiagnosticReport: CollectDiagnosticReportUseCase,
        private val readArtifactPreview: ReadArtifactPreviewUseCase,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CapturesViewModel(
                observeArtifacts = observeArtifacts,
                refreshArtifacts = refreshArtifacts,
                deleteArtifact = deleteArtifact,
                exportArtifact = exportArtifact,
                collectDiagnosticReport = collectDiagnosticReport,
                readArtifactPreview = readArtifactPreview,
            ) as T
    }
}
