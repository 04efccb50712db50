package dev.obnofen.feature.gamecenter

import dev.obnofen.core.domain.UploadedGameDiscoveryPort

/** Reads the cached uploaded games from the port. */
internal class UploadedGamesReadCached(
    private val port: UploadedGameDiscoveryPort,
) {
    /**
     * Delegates straight to the port's cache read and requests no refresh.
     */
    suspend operator fun invoke() = port.readCached()
}
