/*
 * Logout outcome: success, or a failure noting whether the local session was cleared.
 */
package dev.obnofen.data.cloudauth

sealed interface WinnsLogoutResult {
    data object SignedOut : WinnsLogoutResult
    data class Failed(val failure: WinnsAccountFailure, val localSessionCleared: Boolean) : WinnsLogoutResult
}
