package dev.obnofen.feature.backup

private class PreviewGameArchives(private val model: BackupViewModel) {
    /**
     * Returns the service result as is, with no catching or mapping.
     */
    suspend operator fun invoke(): BackupResult<List<GameArchive>> =
        model.services.readCachedGameArchives()
}
