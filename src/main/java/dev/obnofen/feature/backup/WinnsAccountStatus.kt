/*
 * Three sign-in states, and WinnsAccountUiState requires an expiry exactly when SIGNED_IN.
 */
package dev.obnofen.feature.backup

enum class WinnsAccountStatus {
    SIGNED_OUT,
    SIGNED_IN,
    SESSION_EXPIRED,
}
