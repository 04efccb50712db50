/*
 * Looks up where one game's archives can be restored, delegating to the view model's services.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.model.GameId

internal class RestoreDestinationsLookup(
    private val model: BackupViewModel,
    private val gameId: GameId,
) {
    suspend operator fun invoke(): GameArchiveRestoreDestinationsReadResult =
        model.services.readGameArchiveRestoreDestinations(gameId)
}
