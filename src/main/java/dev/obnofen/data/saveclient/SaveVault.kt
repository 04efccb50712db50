package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.model.GameId

public data class SaveVault(
    val vaultId: SaveVaultId,
    val gameId: GameId,
    val playerId: String,
    val compatibilityGroup: String,
    val saveProfileRevision: Long,
    val state: SaveVaultState,
    val revision: Long,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
) {
    init {
        requireBoundedText("Player id", playerId, 128)
        requireBoundedText("Compatibility group", compatibilityGroup, 128)
        require(saveProfileRevision > 0L && revision >= 0L)
        requireEpochMillis(createdAtEpochMillis)
        requireEpochMillis(updatedAtEpochMillis)
    }
}
