package dev.obnofen.feature.captures

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalInputModeManager

import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.rememberHandheldFocusRetryGuard
import dev.obnofen.input.controller.FocusId

/**
 * Restoration waits while operationInProgress is true; the effect relaunches when that flag or
 * another key changes.
 */
@Composable
fun RestoreCapturesModalFocus(
    modalVisible: Boolean,
    operationInProgress: Boolean,
    fallbackFocusId: FocusId,
    focusCoordinator: HandheldFocusCoordinator,
) {
    val inputModeManager = LocalInputModeManager.current
    val retryGuard = rememberHandheldFocusRetryGuard()
    // Stays true from opening until a restore succeeds, so a close seen during an operation is
    // handled on a later launch.
    var modalWasVisible by remember { mutableStateOf(false) }
    var originFocusId by remember { mutableStateOf<FocusId?>(null) }

    LaunchedEffect(modalVisible, operationInProgress, fallbackFocusId) {
        if (modalVisible) {
            if (!modalWasVisible) {
                // Records the fallback only on the first visible launch, so later fallback changes
                // while open do not replace it.
                originFocusId = fallbackFocusId
            }
            modalWasVisible = true
            return@LaunchedEffect
        }
        if (!modalWasVisible || operationInProgress) return@LaunchedEffect
        // Retry once per frame until a focus request succeeds.
        repeat(60) {
            withFrameNanos { }
            // Ends early when the guard rejects the current input mode, leaving state untouched.
            if (retryGuard.shouldAbort(inputModeManager.inputMode)) return@LaunchedEffect
            // A null origin or a refused request yields false, so the current fallback is tried
            // next.
            val restoredOrigin = originFocusId?.let { origin ->
                focusCoordinator.requestFocus(origin)
            } == true
            if (
                restoredOrigin ||
                focusCoordinator.requestFocus(fallbackFocusId)
            ) {
                modalWasVisible = false
                originFocusId = null
                return@LaunchedEffect
            }
        }
    }
}
