package dev.obnofen.feature.controllers

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.obnofen.core.domain.UserPreferencesRepository
import dev.obnofen.input.controller.ControllerDevice

@Composable
fun ControllersRoute(
    devices: List<ControllerDevice>,
    lastInputLabel: String,
    preferences: UserPreferencesRepository,
    onBack: () -> Unit,
    probe: ControllerProbeSnapshot = ControllerProbeSnapshot(),
    onTestingChanged: (Boolean) -> Unit,
    onOpenBluetooth: () -> Unit,
    onOpenInputProfiles: () -> Unit,
    onOpenGames: () -> Unit,
) {
    val viewModel: ControllersViewModel = viewModel(
        factory = ControllersViewModel.Factory(preferences),
    )
    val state = viewModel.state.collectAsStateWithLifecycle().value
    // Read through updated state so the dispose below calls the latest callback rather than the
    // one captured when the effect started.
    val onTestingChangedState = rememberUpdatedState(onTestingChanged)
    // Stop input testing whenever the page changes or the route leaves composition.
    DisposableEffect(state.page) {
        onDispose { onTestingChangedState.value(false) }
    }

    LaunchedEffect(devices) {
        viewModel.onAction(ControllersUiAction.DevicesChanged(devices.map { it.toControllerDeviceUi() }))
    }
    // Keyed on the label, so the same label observed twice in a row is reported once.
    LaunchedEffect(lastInputLabel) {
        viewModel.onAction(ControllersUiAction.InputObserved(lastInputLabel))
    }
    // Keyed on the view model, so effects are collected once per instance and not restarted on
    // recomposition.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect { effect ->
            when (effect) {
                ControllersUiEffect.NavigateBack -> onBack()
                ControllersUiEffect.OpenBluetooth -> onOpenBluetooth()
                ControllersUiEffect.OpenInputProfiles -> onOpenInputProfiles()
                ControllersUiEffect.OpenGames -> onOpenGames()
            }
        }
    }

    // While a probe is active, Back only stops testing and stays on the page; a second Back
    // reaches the view model.
    BackHandler {
        if (probe.active) {
            onTestingChanged(false)
        } else {
            viewModel.onAction(ControllersUiAction.Back)
        }
    }

    ControllersScreen(
        state = state,
        onAction = viewModel::onAction,
        probe = probe,
        onToggleProbe = onTestingChanged,
    )
}
