/*
 * Hosts the backup screen by creating a BackupViewModel from the given services and task
 * repository, passing its state to BackupScreen and routing the user's actions. One-shot effects
 * from the view model are collected and turned into navigation callbacks, toasts, game launches or
 * external authorization requests. Archive uploads, downloads, and task resumes or retries first
 * go through onBeforeArchiveTransfer, which gets the dispatch as a callback. Each resume sends
 * pending Baidu authorization before a refresh.
 */
package dev.obnofen.feature.backup

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.model.GameId

@Composable
fun BackupRoute(
    services: BackupServices,
    tasks: TransferTaskRepository,
    onExternalAuthorizationRequested: (ExternalAuthorizationRequest) -> Boolean,
    onTransferCompleted: () -> Unit,
    onBeforeArchiveTransfer: (() -> Unit) -> Unit = { action -> action() },
    onOpenImportFlow: () -> Unit = {},
    onLaunchGame: (GameId) -> Unit = {},
    entryRequest: BackupEntryRequest? = null,
    accountGeneration: Long = 0,
    onOpenMembership: () -> Unit = {},
) {
    val context = LocalContext.current
    val viewModel: BackupViewModel = viewModel(factory = BackupViewModel.Factory(services, tasks))
    val rawState by viewModel.state.collectAsStateWithLifecycle()
    // Until the view model has taken this account generation, a default BackupUiState is shown so
    // the previous account's data never appears. rawState is read first, so its next value
    // recomposes this once the view model has taken the generation.
    val state = rawState.takeIf { viewModel.matchesAccountGeneration(accountGeneration) } ?: BackupUiState()
    val entryRequestId = entryRequest?.requestId
    // Keyed on the request id, not the request object, so a new request carrying the same id does
    // not reopen the entry. The generation is applied before openEntry, so the entry opens against
    // the current account.
    LaunchedEffect(viewModel, entryRequestId, accountGeneration) {
        viewModel.onAccountGenerationChanged(accountGeneration)
        entryRequest?.let(viewModel::openEntry)
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.onAction(BackupUiAction.ResumeBaiduAuthorization)
        viewModel.onAction(BackupUiAction.Refresh)
    }
    BackHandler(onBack = { viewModel.onAction(BackupUiAction.Back) })
    // Baidu authorization is also resumed here, once per view model, before effect collection
    // begins, separately from the ON_RESUME effect above.
    LaunchedEffect(viewModel) {
        viewModel.onAction(BackupUiAction.ResumeBaiduAuthorization)
        viewModel.effects.collect { effect ->
            when (effect) {
                BackupUiEffect.OpenMembership -> onOpenMembership()
                BackupUiEffect.NavigateBack -> onTransferCompleted()
                is BackupUiEffect.OpenExternalAuthorization -> {
                    // A false return means no authorization screen was opened, and that failure is
                    // reported back to the view model.
                    if (!onExternalAuthorizationRequested(effect.request)) {
                        viewModel.onAction(BackupUiAction.AuthorizationBrowserLaunchFailed)
                    }
                }

                is BackupUiEffect.ShowToast -> Toast.makeText(context, effect.message, Toast.LENGTH_SHORT).show()
                is BackupUiEffect.LaunchGame -> onLaunchGame(effect.gameId)
            }
        }
    }

    val onAction: (BackupUiAction) -> Unit = { action ->
        when {
            // Import is handled entirely by the caller; the view model never receives this action.
            action == BackupUiAction.OpenImportGame -> onOpenImportFlow()
            // The dispatch is wrapped in a lambda so the caller decides whether and when it runs.
            // The default runs it at once.
            startsArchiveTransfer(action) -> onBeforeArchiveTransfer { viewModel.onAction(action) }
            else -> viewModel.onAction(action)
        }
    }

    BackupScreen(
        state = state,
        onAction = onAction,
        onCatalogSearch = viewModel::searchCatalog,
    )
}

/**
 * For ControlTask, only RESUME and RETRY count as transfers; any other task action goes straight
 * to the view model.
 */
private fun startsArchiveTransfer(action: BackupUiAction): Boolean = when (action) {
    is BackupUiAction.ConfirmArchiveUploadKeep,
    is BackupUiAction.ConfirmArchiveUploadMove,
    is BackupUiAction.DownloadArchive,
    is BackupUiAction.DownloadArchiveTo,
    -> true

    is BackupUiAction.ControlTask -> action.action == BackupTaskAction.RESUME ||
        action.action == BackupTaskAction.RETRY
    else -> false
}
