package dev.obnofen.core.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import dev.obnofen.input.controller.FocusId

@Composable
fun RequestInitialHandheldFocus(
    focusId: FocusId,
    coordinator: HandheldFocusCoordinator,
) {
    val inputModeManager = LocalInputModeManager.current
    val retryGuard = rememberHandheldFocusRetryGuard()

    DisposableEffect(focusId, coordinator) {
        coordinator.registerDefaultRecoveryTarget(focusId)
        onDispose {
            coordinator.unregisterDefaultRecoveryTarget(focusId)
        }
    }

    // Retry once per frame, for up to 120 frames, until the target holds focus or the guard aborts.
    LaunchedEffect(focusId, coordinator) {
        repeat(120) {
            // Waits one frame before each check so the target is laid out and its requester
            // attached before focus is requested.
            withFrameNanos {}
            if (retryGuard.shouldAbort(inputModeManager.inputMode)) {
                return@LaunchedEffect
            }
            // Stops once focus is held, so focus is not requested again every frame.
            if (coordinator.isFocused(focusId)) {
                return@LaunchedEffect
            }
            coordinator.requestFocus(focusId)
        }
    }
}

fun Modifier.handheldFocusTarget(
    focusId: FocusId,
    coordinator: HandheldFocusCoordinator,
    onFocused: (FocusId) -> Unit = {},
): Modifier = composed {
    // A new requester per focusId makes the effect below re-register under the new id.
    val focusRequester = remember(focusId) { FocusRequester() }
    val recoveryRegistry = LocalControllerFocusRecovery.current
    DisposableEffect(focusId, coordinator, focusRequester, recoveryRegistry) {
        coordinator.register(focusId, focusRequester)
        onDispose {
            // Forgets the requester before unregistering, so recovery never keeps a requester that
            // is no longer attached.
            recoveryRegistry?.forget(focusRequester)
            coordinator.unregister(focusId, focusRequester)
        }
    }
    this
        .focusRequester(focusRequester)
        .onFocusChanged { focusState ->
            coordinator.updateFocus(focusId, focusState.hasFocus)
            if (focusState.hasFocus) {
                recoveryRegistry?.remember(focusRequester)
            }
            if (focusState.hasFocus) {
                onFocused(focusId)
            }
        }
}

@Composable
fun rememberHandheldFocusCoordinator(): HandheldFocusCoordinator {
    val inputModeManager = LocalInputModeManager.current
    val recoveryRegistry = LocalControllerFocusRecovery.current
    // A new coordinator is built whenever the input mode manager or recovery registry changes.
    return remember(inputModeManager, recoveryRegistry) {
        HandheldFocusCoordinator(
            requestKeyboardMode = {
                inputModeManager.requestInputMode(InputMode.Keyboard)
                true
            },
            registerDefaultRecoveryTarget = { focusRequester ->
                recoveryRegistry?.registerDefaultTarget(focusRequester)
            },
            unregisterDefaultRecoveryTarget = { focusRequester ->
                recoveryRegistry?.unregisterDefaultTarget(focusRequester)
            },
        )
    }
}
