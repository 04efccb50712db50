/*
 * Updates shared Compose state on each run: the initial-launch flag is consumed first, and after
 * that, being on Home triggers a view-model refresh and a game-library refresh.
 */
package com.caltania.winns

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class WinNsInitialHomeRefresh(
    private val activity: WinNsActivity,
    private val isInitialHomeLaunchDelegate: MutableState<Boolean>,
    private val destinationDelegate: MutableState<WinNsDestination>,
) {
    suspend fun run() {
        // The first launch only clears the flag; later returns to Home refresh the library
        if (isInitialHomeLaunchDelegate.value) {
            isInitialHomeLaunchDelegate.value = false
        } else if (destinationDelegate.value == WinNsDestination.Home) {
            activity.homeViewModel.refresh()
            // Launched in the activity's lifecycle scope rather than awaited, so run returns
            // before the library refresh finishes.
            activity.lifecycleScope.launch {
                activity.gameLibrary.refresh()
            }
        }
    }
}
