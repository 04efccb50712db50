/*
 * Connects the controllers screen to a view model built from the preferences repository. Incoming
 * device lists and the latest input string are forwarded as actions, and one-shot view model
 * effects become the caller's navigation callbacks. Back presses either end an active probe or go
 * to the view model as an action. The collected state and probe snapshot are then handed to
 * ControllersScreen.
 */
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
    connectedControllers: List<ControllerDevice>,
    lastInput: String,
    preferences: UserPreferencesRepository,
    onBack: () -> Unit,
    probeSnapshot: ControllerProbeSnapshot = ControllerProbeSnapshot(),
    onControllerEvent: (Boolean) -> Unit,
    onOpenBluetooth: () -> Unit,
    onOpenInputSettings: () -> Unit,
    onOpenHome: () -> Unit,
) {
    val viewModel: ControllersViewModel = viewModel(
        factory = ControllersViewModel.Factory(preferences),
    )
    val state = viewModel.state.collectAsStateWithLifecycle().value
    // Wrapping the callback lets onDispose call the newest lambda rather than the one captured
    // when the effect started.
    val onTestingChangedState = rememberUpdatedState(onControllerEvent)
    // Stop input testing whenever the page changes or the route leaves composition.
    DisposableEffect(state.page) {
        onDispose { onTestingChangedState.value(false) }
    }

    LaunchedEffect(connectedControllers) {
        // Runs again only when the list changes by equality, sending each device mapped to its UI
        // model.
        viewModel.onAction(ControllersUiAction.DevicesChanged(connectedControllers.map { it.toControllerDeviceUi() }))
    }
    LaunchedEffect(lastInput) {
        viewModel.onAction(ControllersUiAction.InputObserved(lastInput))
    }
    // Keyed on the view model so effect collection is not restarted by recomposition.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect { effect ->
            when (effect) {
                ControllersUiEffect.NavigateBack -> onBack()
                ControllersUiEffect.OpenBluetooth -> onOpenBluetooth()
                ControllersUiEffect.OpenInputProfiles -> onOpenInputSettings()
                ControllersUiEffect.OpenGames -> onOpenHome()
            }
        }
    }

    BackHandler {
        // While a probe is active, back only stops testing and stays on this page.
        if (probeSnapshot.active) {
            onControllerEvent(false)
        } else {
            viewModel.onAction(ControllersUiAction.Back)
        }
    }

    ControllersScreen(
        state = state,
        onAction = viewModel::onAction,
        probe = probeSnapshot,
        onTestingChanged = onControllerEvent,
    )
}
