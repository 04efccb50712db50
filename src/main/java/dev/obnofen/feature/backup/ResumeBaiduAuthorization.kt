package dev.obnofen.feature.backup

private class ResumeBaiduAuthorization(private val model: BackupViewModel) {
    /**
     * The status inside the result is nullable, so callers check for null.
     */
    suspend operator fun invoke(): BackupResult<BaiduOAuthAuthorizationStatus?> =
        model.services.resumeBaiduAuthorization()
}
