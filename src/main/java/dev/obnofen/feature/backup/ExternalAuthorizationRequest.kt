/*
 * Holds a checked authorization URL for a launcher while keeping it out of toString.
 */
package dev.obnofen.feature.backup

import androidx.compose.runtime.Stable

@Stable class ExternalAuthorizationRequest(private val url: String) {
    /**
     * Rejects URLs that are empty, longer than 8192 characters, or contain control characters.
     */
    init { require(url.length in 1..8192 && url.none(Char::isISOControl)) }
    fun urlForLauncher(): String = url
    override fun toString(): String = "ExternalAuthorizationRequest([REDACTED])"
}
