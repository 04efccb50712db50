package dev.obnofen.feature.gamecenter

import dev.obnofen.core.domain.UploadedGameDiscoveryPort

/** Refreshes the uploaded games through [UploadedGameDiscoveryPort]. */
internal class UploadedGamesRefresh(
    private val port: UploadedGameDiscoveryPort,
) {
    /**
     * Delegates straight to the port and returns whatever refresh returns.
     */
    suspend operator fun invoke() = port.refresh()
}
