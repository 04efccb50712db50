package dev.obnofen.feature.backup

/**
 * The defaults form a valid signed-out state. Invalid combinations throw IllegalArgumentException
 * on construction.
 */
data class WinnsAccountUiState(
    val status: WinnsAccountStatus = WinnsAccountStatus.SIGNED_OUT,
    val expiresAtEpochMillis: Long? = null,
) {
    init {
        // An expiry is present exactly when signed in, and must be positive.
        require((status == WinnsAccountStatus.SIGNED_IN) ==
            (expiresAtEpochMillis != null)
        )
        require(expiresAtEpochMillis == null || expiresAtEpochMillis > 0L)
    }
}
