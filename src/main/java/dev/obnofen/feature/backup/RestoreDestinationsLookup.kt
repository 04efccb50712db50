package dev.obnofen.feature.backup

import dev.obnofen.core.model.GameId

private class RestoreDestinationsLookup(
    private val model: BackupViewModel,
    private val gameId: GameId,
) {
    /**
     * A successful result may still hold null; callers must handle that case.
     */
    suspend operator fun invoke(): BackupResult<BaiduDownloadedGameDirectoryInspection?> =
        model.services.readGameArchiveRestoreDestinations(gameId)
}
