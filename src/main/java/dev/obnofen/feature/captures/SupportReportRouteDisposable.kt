package dev.obnofen.feature.captures

import androidx.compose.runtime.DisposableEffectResult

/** Clears the route owner's ViewModel store when disposed. */
internal class SupportReportRouteDisposable(
    private val owner: SupportReportRouteOwner,
) : DisposableEffectResult {
    override fun dispose() {
        // Clearing runs onCleared on every ViewModel created for this route.
        owner.viewModelStore.clear()
    }
}
