/*
 * Requests an archive upload, using requestGameArchiveUpload for a move and the keep variant
 * otherwise.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.model.GameId

suspend fun BackupViewModel.runArchiveUploadResult(
    move: Boolean,
    gameId: GameId,
): BackupArchiveActionResult = if (move) services.requestGameArchiveUpload(gameId) else services.requestGameArchiveUploadKeep(gameId)
