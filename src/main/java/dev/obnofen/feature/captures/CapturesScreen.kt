/*
 * Draws the captures page as a column with a header, an optional error strip, a grid and a footer,
 * and layers dialogs over it based on CapturesUiState. The selected artifact is resolved from the
 * visible items. That choice drives the initial focus target, the controller shortcuts and the
 * footer actions. Page-level actions go through a local dispatch that clears page focus when the
 * action opens a modal, while dialog callbacks call onAction directly. Page controls are disabled
 * while any modal is showing or an operation is in progress.
 */
package dev.obnofen.feature.captures

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldConfirmationDialog
import dev.obnofen.core.designsystem.HandheldShellMetrics
import dev.obnofen.core.designsystem.RequestInitialHandheldFocus
import dev.obnofen.core.designsystem.rememberHandheldFocusCoordinator

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CapturesScreen(
    state: CapturesUiState,
    onAction: (CapturesUiAction) -> Unit,
    onSupportRequested: (() -> Unit)? = null,
) {
    val focusCoordinator = rememberHandheldFocusCoordinator()
    val pageFocusManager = LocalFocusManager.current
    val inputModeManager = LocalInputModeManager.current
    val items = state.visibleItems()
    // If selectedArtifactId is not among the visible items (for example, it was filtered out), the
    // first visible item is used instead. The result is null only when the list is empty.
    val selectedArtifact = items.firstOrNull { it.id == state.selectedArtifactId } ?: items.firstOrNull()
    // Focus falls back to the selected artifact's id, or to the filter control when there are no
    // items.
    val fallbackFocusId = selectedArtifact?.let { CapturesFocusIds.artifact(it.id) } ?: CapturesFocusIds.Filter
    // These four flags match the four dialogs that CapturesModalHost can draw, so any open dialog
    // counts as a modal.
    val modalVisible = state.filterMenuVisible ||
        state.details != null ||
        state.pendingDelete != null ||
        state.preview != null
    // This one flag gates the shortcuts, grid, footer and support link together, so none of them
    // accepts input behind a dialog or during a running operation.
    val pageActionsEnabled = !state.operationInProgress && !modalVisible

    // Clears page focus before actions that open a modal.
    fun dispatch(action: CapturesUiAction) {
        if (action.opensModal()) {
            pageFocusManager.clearFocus(force = true)
        }
        onAction(action)
    }

    RequestInitialHandheldFocus(fallbackFocusId, focusCoordinator)
    // Gets the same fallbackFocusId used for initial focus, together with the modal and busy
    // flags, through the shared coordinator.
    RestoreCapturesModalFocus(
        modalVisible = modalVisible,
        operationInProgress = state.operationInProgress,
        fallbackFocusId = fallbackFocusId,
        focusCoordinator = focusCoordinator,
    )

    // Remembered per inputModeManager so the shortcut modifier gets a stable lambda, which it
    // receives as prepareForControllerFocus.
    val requestKeyboardInputMode: () -> Unit = remember(inputModeManager) {
        { inputModeManager.requestInputMode(InputMode.Keyboard) }
    }
    // The reference captures the current pageFocusManager and onAction, so it is keyed on both.
    // Without those keys, a new onAction would keep going to the old callback.
    val dispatchCaptureAction = remember(pageFocusManager, onAction) { ::dispatch }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("obnofen-screen-captures")
            .background(MaterialTheme.colorScheme.background)
            .capturesControllerShortcuts(
                selected = selectedArtifact,
                enabled = pageActionsEnabled,
                prepareForControllerFocus = requestKeyboardInputMode,
                onAction = dispatchCaptureAction,
            )
            .padding(horizontal = HandheldShellMetrics.horizontalInset),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CapturesHeader(
            filter = state.filter,
            itemCount = items.size,
            onSupportRequested = onSupportRequested?.takeIf { pageActionsEnabled },
        )
        state.error?.let { error ->
            CapturesErrorStrip(error)
        }
        // Built the same way as the shortcut callback, so grid actions that open a modal also
        // clear page focus first.
        val onGridAction = remember(pageFocusManager, onAction) { ::dispatch }
        CapturesGrid(
            items = items,
            loading = state.loading,
            enabled = pageActionsEnabled,
            selectedArtifactId = selectedArtifact?.id,
            focusCoordinator = focusCoordinator,
            onAction = onGridAction,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        )
        // FilterRequested opens a modal, so going through dispatch clears page focus before the
        // filter dialog appears.
        val onFilterRequested = remember(onAction, pageFocusManager) {
            { dispatch(CapturesUiAction.FilterRequested) }
        }
        // Keyed on selectedArtifact so the lambda always deletes the current selection. It does
        // nothing when the list is empty and the selection is null.
        val onDeleteRequested: () -> Unit = remember(selectedArtifact, pageFocusManager, onAction) {
            {
                selectedArtifact?.let {
                    dispatch(CapturesUiAction.DeleteRequested(it))
                }
            }
        }
        // Back calls onAction directly because it opens no modal, so there is no focus to clear.
        val onBackRequested = remember(onAction) { { onAction(CapturesUiAction.Back) } }
        val onDetailsRequested: () -> Unit = remember(selectedArtifact, pageFocusManager, onAction) {
            {
                selectedArtifact?.let {
                    dispatch(CapturesUiAction.DetailsRequested(it))
                }
            }
        }
        CapturesFooter(
            selected = selectedArtifact,
            enabled = pageActionsEnabled,
            focusCoordinator = focusCoordinator,
            onFilter = onFilterRequested,
            onDelete = onDeleteRequested,
            onBack = onBackRequested,
            onOpen = onDetailsRequested,
        )
    }

    // Placed after the Column so the dialogs draw over the page. It gets the raw onAction, so
    // dialog actions never clear page focus.
    CapturesModalHost(
        state = state,
        onAction = onAction,
        onSupportRequested = onSupportRequested,
    )
}

/**
 * Shows the message in the error color over a tint of the same color at 12% alpha, spanning the
 * full width.
 */
@Composable
private fun CapturesErrorStrip(message: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.error.copy(alpha = 0.12f))
            .padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun CapturesModalHost(
    state: CapturesUiState,
    onAction: (CapturesUiAction) -> Unit,
    onSupportRequested: (() -> Unit)?,
) {
    // Each dialog has its own independent check, so if the state sets more than one flag, several
    // dialogs compose at once.
    if (state.filterMenuVisible) {
        val onFilterAction = remember(onAction) {
            { filter: CapturesFilter -> onAction(CapturesUiAction.FilterSelected(filter)) }
        }
        val onGenerateDiagnosticReportAction = remember(onAction) {
            { onAction(CapturesUiAction.GenerateDiagnosticReport) }
        }
        val onRefreshAction = remember(onAction) { { onAction(CapturesUiAction.Refresh) } }
        val onFilterCloseAction = remember(onAction) { { onAction(CapturesUiAction.FilterClosed) } }
        CapturesFilterDialog(
            selected = state.filter,
            busy = state.operationInProgress,
            onSelected = onFilterAction,
            onGenerateReport = onGenerateDiagnosticReportAction,
            onRefresh = onRefreshAction,
            onDismiss = onFilterCloseAction,
            onSupportRequested = onSupportRequested,
        )
    }
    // Preview and export are keyed on details so each lambda carries the item currently shown.
    state.details?.let { details ->
        val onPreviewAction = remember(onAction, details) {
            { onAction(CapturesUiAction.PreviewRequested(details)) }
        }
        val onExportAction = remember(onAction, details) {
            { onAction(CapturesUiAction.ExportRequested(details)) }
        }
        val onDetailsDismissAction = remember(onAction) { { onAction(CapturesUiAction.DetailsClosed) } }
        CaptureDetailsDialog(
            item = details,
            busy = state.operationInProgress,
            onPreview = onPreviewAction,
            onExport = onExportAction,
            onDismiss = onDetailsDismissAction,
        )
    }
    // The title string resource is formatted with the pending artifact's name; busy keeps the
    // confirmation in step with operationInProgress.
    state.pendingDelete?.let { pending ->
        HandheldConfirmationDialog(
            title = stringResource(R.string.captures_delete_title, pending.name),
            message = stringResource(R.string.captures_delete_message),
            confirmText = stringResource(R.string.captures_delete),
            onConfirm = remember(onAction) { { onAction(CapturesUiAction.DeleteConfirmed) } },
            onDismiss = remember(onAction) { { onAction(CapturesUiAction.DeleteCancelled) } },
            dismissLabel = stringResource(R.string.captures_cancel),
            busy = state.operationInProgress,
        )
    }
    // The preview dialog only offers dismissal, which sends PreviewClosed.
    state.preview?.let { preview ->
        val onPreviewCloseAction = remember(onAction) { { onAction(CapturesUiAction.PreviewClosed) } }
        CapturePreviewDialog(
            preview = preview,
            onDismiss = onPreviewCloseAction,
        )
    }
}

/**
 * Only these three actions count as opening a modal. For example, DeleteRequested returns true and
 * dispatch clears focus, while Back falls to else and returns false.
 */
private fun CapturesUiAction.opensModal(): Boolean = when (this) {
    CapturesUiAction.FilterRequested,
    is CapturesUiAction.DetailsRequested,
    is CapturesUiAction.DeleteRequested,
    -> true
    else -> false
}
