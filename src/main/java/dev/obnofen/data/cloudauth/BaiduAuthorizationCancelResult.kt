/*
 * Closed set of cancel outcomes; three are singletons, and only Rejected carries a payload, the
 * broker failure.
 */
package dev.obnofen.data.cloudauth

/** Sanitized cancel outcome. */
sealed interface BaiduAuthorizationCancelResult {
    data object Cancelled : BaiduAuthorizationCancelResult

    data object Idle : BaiduAuthorizationCancelResult

    data object TooLate : BaiduAuthorizationCancelResult

    data class Rejected(
        val failure: BaiduBrokerFailure,
    ) : BaiduAuthorizationCancelResult
}
