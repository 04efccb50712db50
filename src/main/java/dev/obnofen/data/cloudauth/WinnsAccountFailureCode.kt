/*
 * Kinds of failure that session reads, sign-in and sign-out report.
 */
package dev.obnofen.data.cloudauth

enum class WinnsAccountFailureCode {
    INVALID_INPUT,
    INVALID_CREDENTIALS,
    RATE_LIMITED,
    SERVICE_UNAVAILABLE,
    STORAGE_FAILED,
    INVALID_RESPONSE,
    TRANSPORT,
}
