/*
 * A failure code plus internal retry flag and optional wait in seconds.
 */
package dev.obnofen.data.cloudauth

data class WinnsAccountFailure(
    val code: WinnsAccountFailureCode,
    internal val retryable: Boolean,
    internal val retryAfterSeconds: Long? = null,
)
