/*
 * Closed set of start outcomes; OpenBrowser wraps the authorization URI, readable only through
 * authorizationUri().
 */
package dev.obnofen.data.cloudauth

import java.net.URI

/** Sanitized Android-side outcome of starting an authorization. */
sealed interface BaiduAuthorizationStartResult {
    class OpenBrowser internal constructor(
        private val uri: URI,
    ) : BaiduAuthorizationStartResult {
        fun authorizationUri(): URI = uri

        /**
         * OpenBrowser defines no equals, so two instances with the same URI compare by identity
         * and are not equal.
         */
        override fun toString(): String = "BaiduAuthorizationStartResult.OpenBrowser([REDACTED])"
    }

    data object AlreadyPending : BaiduAuthorizationStartResult

    data class Rejected(val failure: BaiduBrokerFailure) : BaiduAuthorizationStartResult
}
