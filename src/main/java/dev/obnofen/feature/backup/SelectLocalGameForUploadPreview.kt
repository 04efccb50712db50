/*
 * Reads the archive move preview for one local game from the backup services.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.model.GameId

suspend fun BackupViewModel.selectLocalGameForUploadPreview(
    gameId: GameId,
) = services.readGameArchiveMovePreview(gameId)
