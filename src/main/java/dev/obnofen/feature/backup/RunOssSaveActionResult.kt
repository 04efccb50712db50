/*
 * Routes a save action to restore or upload according to the restore flag.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.model.GameId

suspend fun BackupViewModel.runOssSaveActionResult(
    restore: Boolean,
    gameId: GameId,
): BackupOssSaveActionResult = if (restore) services.requestOssSaveRestore(gameId) else services.requestOssSaveUpload(gameId)
