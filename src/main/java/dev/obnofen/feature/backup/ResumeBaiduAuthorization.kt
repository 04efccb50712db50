package dev.obnofen.feature.backup

internal class ResumeBaiduAuthorization(private val model: BackupViewModel) {
    /**
     * Polls the broker for the authorization the browser was opened for.
     */
    suspend operator fun invoke(): BaiduConnectResult =
        model.services.resumeBaiduAuthorization()
}
