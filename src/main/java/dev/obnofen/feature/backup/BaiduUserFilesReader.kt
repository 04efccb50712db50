package dev.obnofen.feature.backup

private class BaiduUserFilesReader(
    private val model: BackupViewModel,
    private val directory: String,
) {
    /**
     * Passes directory through unchanged; an empty path is not checked here.
     */
    suspend operator fun invoke(): BackupResult<List<BaiduDirectoryEntry>> =
        model.services.readBaiduUserFiles(directory)
}
