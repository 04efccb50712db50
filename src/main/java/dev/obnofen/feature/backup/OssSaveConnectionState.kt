/*
 * Holds the connection and capability status for backup. When constructed, it checks the fields
 * against each other: the profile count may not be negative, and READY needs all four backend
 * flags set plus at least one verified profile.
 */
package dev.obnofen.feature.backup

data class OssSaveConnectionState(
    val readiness: OssSaveReadiness = OssSaveReadiness.WINNS_LOGIN_REQUIRED,
    private val backendVaultAvailable: Boolean = false,
    val backendUploadAvailable: Boolean = false,
    val backendDownloadAvailable: Boolean = false,
    val backendExportAvailable: Boolean = false,
    val verifiedProfileCount: Int? = null,
    val quota: BackupQuota? = null,
) {
    init {
        require(verifiedProfileCount == null || verifiedProfileCount >= 0)
        if (readiness == OssSaveReadiness.READY) {
            require(
                backendVaultAvailable &&
                    backendUploadAvailable &&
                    backendDownloadAvailable &&
                    backendExportAvailable,
            )
            // A null count is treated as 0 here, so READY with a null count fails this check.
            require((verifiedProfileCount ?: 0) > 0)
        }
    }
}
