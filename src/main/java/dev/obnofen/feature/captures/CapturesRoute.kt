/*
 * Hosts the captures screen as a composable route. It builds a CapturesViewModel from the injected
 * use cases, renders its state through CapturesScreen, and turns the view model's one-shot effects
 * into back navigation or a system create-document picker. The picker's result goes back to the
 * view model as either a selected destination URI string or a cancellation. onGeneratedDiagnostic
 * is set true just before the picker opens and false once it returns or fails to open. When a
 * support report port is given, a local flag can replace the whole route with SupportReportRoute.
 */
package dev.obnofen.feature.captures

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.obnofen.core.domain.CollectDiagnosticReportUseCase
import dev.obnofen.core.domain.DeleteArtifactUseCase
import dev.obnofen.core.domain.ExportArtifactUseCase
import dev.obnofen.core.domain.ObserveArtifactsUseCase
import dev.obnofen.core.domain.ReadArtifactPreviewUseCase
import dev.obnofen.core.domain.RefreshArtifactsUseCase
import dev.obnofen.core.domain.SupportReportPort

@Composable
public fun CapturesRoute(
    observeArtifacts: ObserveArtifactsUseCase,
    refreshArtifacts: RefreshArtifactsUseCase,
    deleteArtifact: DeleteArtifactUseCase,
    exportArtifact: ExportArtifactUseCase,
    collectDiagnosticReport: CollectDiagnosticReportUseCase,
    readArtifactPreview: ReadArtifactPreviewUseCase,
    onBack: () -> Unit,
    onGeneratedDiagnostic: (Boolean) -> Unit,
    reportPort: SupportReportPort? = null,
) {
    // Kept with plain remember, so the flag goes back to false if the activity is recreated.
    var supportVisible by remember { mutableStateOf(false) }
    if (supportVisible && reportPort != null) {
        SupportReportRoute(
            port = reportPort,
            onBack = { supportVisible = false },
        )
        // Returning early skips the view model lookup, the back handler and the effect collection
        // while the support screen is shown.
        return
    }
    val viewModel: CapturesViewModel = viewModel(
        factory = CapturesViewModel.Factory(
            observeArtifacts,
            refreshArtifacts,
            deleteArtifact,
            exportArtifact,
            collectDiagnosticReport,
            readArtifactPreview,
        ),
    )
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The launcher is registered during composition so that the effect collector below can launch
    // it later.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onGeneratedDiagnostic(false)
        val destination = result.data?.data
        // A non-OK result or a missing URI is treated the same as a cancelled export.
        if (result.resultCode == Activity.RESULT_OK && destination != null) {
            viewModel.onAction(CapturesUiAction.ExportDestinationSelected(destination.toString()))
        } else {
            viewModel.onAction(CapturesUiAction.ExportDestinationCancelled)
        }
    }
    // While an operation is in progress this handler is disabled, so back presses go to whatever
    // handler comes next.
    BackHandler(enabled = !state.operationInProgress) { viewModel.onAction(CapturesUiAction.Back) }
    // Keyed on the view model, so the first refresh and the effect collection start once per
    // instance, not on every recomposition.
    LaunchedEffect(viewModel) {
        viewModel.onAction(CapturesUiAction.Refresh)
        viewModel.effects.collect { effect ->
            when (effect) {
                CapturesUiEffect.NavigateBack -> onBack()
                is CapturesUiEffect.ChooseExportDestination -> {
                    onGeneratedDiagnostic(true)
                    try {
                        exporter.launch(
                            Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                                addCategory(Intent.CATEGORY_OPENABLE)
                                type = effect.mimeType
                                putExtra(Intent.EXTRA_TITLE, effect.suggestedName)
                            },
                        )
                    } catch (_: RuntimeException) {
                        // No document picker available: treat as a cancelled export.
                        onGeneratedDiagnostic(false)
                        viewModel.onAction(CapturesUiAction.ExportDestinationCancelled)
                    }
                }
            }
        }
    }
    CapturesScreen(
        state = state,
        onAction = viewModel::onAction,
        onSupportRequested = reportPort?.let { { viewModel.onAction(CapturesUiAction.FilterClosed); supportVisible = true } },
    )
}
