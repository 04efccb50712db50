/*
 * Wraps content so that controller navigation waits until focus has been handed back after touch
 * or pointer input. A registry is shared through a composition local for this. A press seen in the
 * initial pointer pass claims pointer ownership in the registry. Leaving touch mode, or sending a
 * navigation action through the dispatcher given to onControllerNavigationReady, releases that
 * ownership and restores focus. Queued actions run only if recovery succeeds.
 */
package dev.obnofen.core.designsystem

import android.view.ViewTreeObserver
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.launch

/**
 * Defaults to null, so RegisterHandheldRecoveryFocus outside a host registers nothing.
 */
internal val LocalControllerFocusRecovery = staticCompositionLocalOf<ControllerFocusRecoveryRegistry?> { null }

/**
 * Tracks pointer ownership of the content, restores the last controller focus target when the
 * view leaves touch mode, and hands out a dispatcher that defers controller navigation until
 * focus has been recovered.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun ControllerFocusRecoveryHost(
    onControllerNavigationReady: (((() -> Unit) -> Unit)?) -> Unit = {},
    content: @Composable () -> Unit,
) {
    val registry = remember { ControllerFocusRecoveryRegistry() }
    val view = LocalView.current
    val inputModeManager = LocalInputModeManager.current
    val coroutineScope = rememberCoroutineScope()
    // Read through updated state so the effect below, keyed only on inputModeManager and registry,
    // calls the latest callback without restarting.
    val currentOnControllerNavigationReady by rememberUpdatedState(onControllerNavigationReady)
    DisposableEffect(inputModeManager, registry) {
        // FIFO of navigation actions waiting on one recovery, cleared on dispose.
        val preparedActions = ArrayDeque<() -> Unit>()
        var recoveryPending = false
        var attachedToCompose = true
        // Dispatcher: in keyboard mode with no pointer owner and no recovery in flight, the action
        // runs at once. Otherwise it is queued, and only the first queued action starts a
        // recovery. For example, three presses during one recovery replay as three actions in
        // order.
        val onContinue = { onContinueAfterRecovery: () -> Unit ->
            val needsRecovery = inputModeManager.inputMode == InputMode.Touch ||
                registry.isPointerOwned
            if (needsRecovery || recoveryPending) {
                preparedActions.addLast(onContinueAfterRecovery)
                if (!recoveryPending) {
                    recoveryPending = true
                    inputModeManager.requestInputMode(InputMode.Keyboard)
                    registry.releasePointerOwnership()
                    // The first frame lets the input mode change settle before focus is restored.
                    // The second lets the restored focus take effect before the result is checked.
                    coroutineScope.launch {
                        withFrameNanos { }
                        if (attachedToCompose) registry.restoreLastFocus()
                        withFrameNanos { }
                        // Cleared before the check, so actions sent after this point start a fresh
                        // recovery.
                        recoveryPending = false
                        if (attachedToCompose &&
                            view.hasWindowFocus() &&
                            !registry.isPointerOwned
                        ) {
                            registry.finishRecovery()
                            while (preparedActions.isNotEmpty()) {
                                preparedActions.removeFirst().invoke()
                            }
                        } else {
                            // Recovery failed (detached, window unfocused or touched again), so
                            // queued navigation is dropped rather than replayed later.
                            preparedActions.clear()
                        }
                    }
                }
            } else {
                onContinueAfterRecovery()
            }
        }
        currentOnControllerNavigationReady(onContinue)
        onDispose {
            attachedToCompose = false
            preparedActions.clear()
            // Null tells the receiver the dispatcher is no longer usable.
            currentOnControllerNavigationReady(null)
        }
    }
    DisposableEffect(view, registry) {
        // Retry budget of three animation frames, reset on each exit from touch mode.
        var remainingRecoveryFrames = 3
        val restoreAfterSystemTransition = object : Runnable {
            override fun run() {
                // Retrying stops once nothing is pending; when the budget runs out, finishRecovery
                // is still called.
                if (!registry.hasPendingRecovery()) return
                registry.restoreLastFocus()
                remainingRecoveryFrames--
                if (registry.hasPendingRecovery() && remainingRecoveryFrames > 0) {
                    view.postOnAnimation(this)
                } else {
                    registry.finishRecovery()
                }
            }
        }
        val listener = ViewTreeObserver.OnTouchModeChangeListener { isTouchMode ->
            view.removeCallbacks(restoreAfterSystemTransition)
            if (isTouchMode) {
                registry.captureRecoveryTarget()
            } else {
                registry.releasePointerOwnership()
                registry.restoreLastFocus()
                remainingRecoveryFrames = 3
                if (registry.hasPendingRecovery()) {
                    view.postOnAnimation(restoreAfterSystemTransition)
                }
            }
        }
        view.viewTreeObserver.addOnTouchModeChangeListener(listener)
        onDispose {
            view.removeCallbacks(restoreAfterSystemTransition)
            // Calling remove on a ViewTreeObserver that is no longer alive throws.
            if (view.viewTreeObserver.isAlive) {
                view.viewTreeObserver.removeOnTouchModeChangeListener(listener)
            }
        }
    }
    CompositionLocalProvider(
        LocalControllerFocusRecovery provides registry,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(registry) {
                    awaitPointerEventScope {
                        while (true) {
                            // The initial pass sees a press before descendants, and the event is
                            // not consumed, so children still handle it.
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            if (event.type == PointerEventType.Press) {
                                registry.claimPointerOwnership()
                            }
                        }
                    }
                },
        ) {
            content()
        }
    }
}

/**
 * Registers the requester while composed and unregisters it on dispose or when the requester or
 * registry changes.
 */
@Composable
fun RegisterHandheldRecoveryFocus(requester: FocusRequester) {
    val registry = LocalControllerFocusRecovery.current
    DisposableEffect(requester, registry) {
        registry?.registerDefaultTarget(requester)
        onDispose {
            registry?.unregisterDefaultTarget(requester)
        }
    }
}
