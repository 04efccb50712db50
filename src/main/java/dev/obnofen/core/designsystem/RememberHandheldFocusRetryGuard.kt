/*
 * Creates a retry guard for each input mode manager and recovery registry, starting from the
 * current input mode; with no registry, the pointer never counts as owning input.
 */
package dev.obnofen.core.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalInputModeManager

@Composable
fun rememberHandheldFocusRetryGuard(): HandheldFocusRetryGuard {
    val inputModeManager = LocalInputModeManager.current
    val recoveryRegistry = LocalControllerFocusRecovery.current
    return remember(inputModeManager, recoveryRegistry) {
        HandheldFocusRetryGuard(
            initialMode = inputModeManager.inputMode,
            pointerOwnsInput = {
                recoveryRegistry?.isPointerOwned == true
            },
        )
    }
}
