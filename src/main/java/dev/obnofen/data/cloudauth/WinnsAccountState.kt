/*
 * Represents signed-out or signed-in account state; a signed-in value must have ids matching their
 * patterns and a positive expiry.
 */
package dev.obnofen.data.cloudauth

sealed interface WinnsAccountState {
    data object SignedOut : WinnsAccountState
    data class SignedIn(val userId: String, val deviceId: String, val expiresAtEpochMillis: Long) : WinnsAccountState {
        init {
            require(WINNS_USER_ID.matches(userId))
            require(WINNS_DEVICE_ID.matches(deviceId))
            require(expiresAtEpochMillis > 0L)
        }
    }
}
