/*
 * Closed set of resume outcomes; Connected is the only case holding an account id, which it keeps
 * private and out of toString.
 */
package dev.obnofen.data.cloudauth

/** Sanitized authorization resume outcome with the bounded broker vocabulary. */
sealed interface BaiduAuthorizationResumeResult {
    class Connected internal constructor(
        private val accountOpaqueId: String,
    ) : BaiduAuthorizationResumeResult {
        override fun toString(): String = "BaiduAuthorizationResumeResult.Connected([REDACTED])"

        /**
         * Equality and hashing use only the account id, so Connected values for the same account
         * are equal even though it is never printed.
         */
        override fun equals(other: Any?): Boolean = other is Connected &&
            accountOpaqueId == other.accountOpaqueId

        override fun hashCode(): Int = accountOpaqueId.hashCode()
    }

    data object Idle : BaiduAuthorizationResumeResult

    data object Pending : BaiduAuthorizationResumeResult

    data object Expired : BaiduAuthorizationResumeResult

    data object Failed : BaiduAuthorizationResumeResult

    data class Rejected(
        val failure: BaiduBrokerFailure,
    ) : BaiduAuthorizationResumeResult
}
