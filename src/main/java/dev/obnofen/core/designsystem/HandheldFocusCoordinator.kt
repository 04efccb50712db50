/*
 * Tracks which composed controller targets exist and which of them holds focus, keyed by FocusId.
 * handheldFocusTarget registers one FocusRequester per id while its element is composed, reports
 * focus changes through updateFocus, and unregisters on disposal. RequestInitialHandheldFocus
 * marks one id as the default recovery target and retries requestFocus once per frame. The
 * coordinator passes the default target's requester to the recovery callbacks only while the id is
 * marked as default and also has a registered requester, whichever of the two happens first.
 */
package dev.obnofen.core.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import dev.obnofen.input.controller.FocusId

/**
 * App-wide focus registry and non-touch focus gate for composed controller targets.
 *
 * Focus requests only reach the [FocusRequester] after [prepareForNonTouchFocus] allows them.
 */
class HandheldFocusCoordinator(
    private val prepareForNonTouchFocus: () -> Boolean,
    private val onDefaultTargetRegistered: (FocusRequester) -> Unit,
    private val onDefaultTargetUnregistered: (FocusRequester) -> Unit,
) {
    /**
     * Holds one requester per live id; register fails with IllegalStateException if a different
     * requester claims an id that is already taken.
     */
    private val requesters = mutableMapOf<FocusId, FocusRequester>()
    /**
     * Stores the last id reported as focused; it is cleared when that id loses focus or
     * unregisters.
     */
    private var focusedTarget: FocusId? = null
    /**
     * Its requester goes to the recovery callbacks only while the id is also present in
     * requesters.
     */
    private var defaultRecoveryTarget: FocusId? = null

    internal fun register(focusId: FocusId, requester: FocusRequester) {
        val existingRequester = requesters[focusId]
        check(existingRequester == null || existingRequester == requester) {
            "Duplicate composed focus target: $focusId"
        }
        requesters[focusId] = requester
        // If the id was made default before its target composed, this is where the recovery
        // registry first receives its requester.
        val isDefaultTarget = defaultRecoveryTarget == focusId
        if (isDefaultTarget) {
            onDefaultTargetRegistered(requester)
        }
    }

    internal fun unregister(focusId: FocusId, requester: FocusRequester) {
        // A call whose requester no longer owns the id is ignored, so a stale disposal cannot
        // remove a newer registration.
        if (requesters[focusId] != requester) return
        val isDefaultTarget = defaultRecoveryTarget == focusId
        if (isDefaultTarget) {
            onDefaultTargetUnregistered(requester)
        }
        requesters.remove(focusId)
        if (focusedTarget == focusId) focusedTarget = null
    }

    internal fun updateFocus(focusId: FocusId, hasFocus: Boolean) {
        if (hasFocus) {
            // Moving focus from A to B may report B's gain before A's loss; the else-branch then
            // sees B recorded and leaves it.
            focusedTarget = focusId
        } else if (focusedTarget == focusId) {
            focusedTarget = null
        }
    }

    fun requestFocus(focusId: FocusId): Boolean {
        val requester = requesters[focusId] ?: return false
        // The gate runs only for a registered id, so an unknown id returns false without changing
        // the input mode.
        if (!prepareForNonTouchFocus()) return false
        // Any exception thrown by requestFocus becomes false instead of propagating to the caller.
        return runCatching { requester.requestFocus(); true }.getOrDefault(false)
    }

    /**
     * Depends only on updateFocus reports, so it stays false until onFocusChanged has fired for
     * the target.
     */
    fun isFocused(focusId: FocusId): Boolean = focusedTarget == focusId

    /**
     * Makes [focusId] the default recovery target, notifying the previous target's requester that
     * it was unregistered and the new one, if already composed, that it was registered.
     */
    internal fun registerDefaultRecoveryTarget(focusId: FocusId) {
        // Repeating the current id sends no duplicate notifications.
        if (defaultRecoveryTarget == focusId) return
        defaultRecoveryTarget?.let { previous ->
            requesters[previous]?.let(onDefaultTargetUnregistered)
        }
        defaultRecoveryTarget = focusId
        requesters[focusId]?.let(onDefaultTargetRegistered)
    }

    /** Removes the default target only while it is still [focusId]. */
    internal fun unregisterDefaultRecoveryTarget(focusId: FocusId) {
        if (defaultRecoveryTarget != focusId) return
        requesters[focusId]?.let(onDefaultTargetUnregistered)
        defaultRecoveryTarget = null
    }
}

@Composable
fun RequestInitialHandheldFocus(
    focusId: FocusId,
    coordinator: HandheldFocusCoordinator,
) {
    val inputModeManager = LocalInputModeManager.current
    val retryGuard = rememberHandheldFocusRetryGuard()

    // Keyed on both values, so changing either runs the old onDispose before the new registration.
    DisposableEffect(focusId, coordinator) {
        coordinator.registerDefaultRecoveryTarget(focusId)
        onDispose {
            coordinator.unregisterDefaultRecoveryTarget(focusId)
        }
    }

    // Retry once per frame, for up to 120 frames, until the target holds focus or the guard aborts.
    LaunchedEffect(focusId, coordinator) {
        // At 60 frames per second, 120 frames is about two seconds of retrying.
        repeat(120) {
            // Waiting a frame before the first request lets the target's modifier register and
            // attach.
            withFrameNanos {}
            // The guard is checked with the current mode on every frame, so switching away from
            // keyboard input after a keyboard session stops the retries.
            if (retryGuard.shouldAbort(inputModeManager.inputMode)) {
                return@LaunchedEffect
            }
            if (coordinator.isFocused(focusId)) {
                return@LaunchedEffect
            }
            // The result is ignored; success is detected on the next frame through isFocused.
            coordinator.requestFocus(focusId)
        }
    }
}

fun Modifier.handheldFocusTarget(
    focusId: FocusId,
    coordinator: HandheldFocusCoordinator,
    onFocused: (FocusId) -> Unit = {},
): Modifier = composed {
    // Keyed on focusId, so a new id gets a fresh requester, and the effect below disposes of the
    // old registration.
    val focusRequester = remember(focusId) { FocusRequester() }
    val recoveryRegistry = LocalControllerFocusRecovery.current
    DisposableEffect(focusId, coordinator, focusRequester, recoveryRegistry) {
        coordinator.register(focusId, focusRequester)
        onDispose {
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

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun rememberHandheldFocusCoordinator(): HandheldFocusCoordinator {
    val inputModeManager = LocalInputModeManager.current
    val recoveryRegistry = LocalControllerFocusRecovery.current
    // A new coordinator starts with no registrations and is built only when the input mode manager
    // or the recovery registry instance changes.
    return remember(inputModeManager, recoveryRegistry) {
        // This gate always returns true after asking for keyboard mode, so it never blocks a
        // request.
        HandheldFocusCoordinator(
            prepareForNonTouchFocus = {
                inputModeManager.requestInputMode(InputMode.Keyboard)
                true
            },
            onDefaultTargetRegistered = { focusRequester ->
                recoveryRegistry?.registerDefaultTarget(focusRequester)
            },
            onDefaultTargetUnregistered = { focusRequester ->
                recoveryRegistry?.unregisterDefaultTarget(focusRequester)
            },
        )
    }
}
