package dev.obnofen.core.backup.game

import dev.obnofen.core.backup.DeviceId
import dev.obnofen.core.backup.InstallationId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.model.GameId

/**
 * One installation of a game on one device.
 */
data class LocalInstallation(
    val schemaVersion: Int,
    val installationId: InstallationId,
    val gameId: GameId,
    val deviceId: DeviceId,
    val state: InstallationState,
    val storageLocationToken: String?,
    val entryPoint: PortableRelativePath?,
    val runtimeBindingId: String?,
    val revision: Long,
)
