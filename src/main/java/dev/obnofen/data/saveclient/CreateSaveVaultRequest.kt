/*
 * Validates a vault request by passing player id and compatibility group to requireBoundedText
 * with a limit of 128 each.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.model.GameId

data class CreateSaveVaultRequest(
    val gameId: GameId,
    val playerId: String,
    val compatibilityGroup: String,
) {
    init {
        requireBoundedText("Player id", playerId, 128)
        requireBoundedText("Compatibility group", compatibilityGroup, 128)
    }
}
