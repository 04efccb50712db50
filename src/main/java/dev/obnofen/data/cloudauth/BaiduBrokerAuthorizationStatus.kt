/*
 * Closed set of authorization states for a session, each built only inside the module and each
 * redacting its toString. Pending, Failed and Expired compare by session id and expiry; Failed and
 * Expired keep both private, so code outside those classes can only match on the type.
 */
package dev.obnofen.data.cloudauth

/** Public terminal and non-terminal authorization states. */
sealed interface BaiduBrokerAuthorizationStatus {
    class Pending internal constructor(
        val sessionId: String,
        val expiresAtEpochMillis: Long,
    ) : BaiduBrokerAuthorizationStatus {
        override fun toString(): String = "BaiduBrokerAuthorizationStatus.Pending([REDACTED])"

        override fun equals(other: Any?): Boolean = other is Pending &&
            sessionId == other.sessionId &&
            expiresAtEpochMillis == other.expiresAtEpochMillis

        override fun hashCode(): Int = sessionId.hashCode() * 31 + expiresAtEpochMillis.hashCode()
    }

    /**
     * Completed defines no equals or hashCode, so instances compare by identity, unlike the other
     * cases.
     */
    class Completed internal constructor(
        val sessionId: String,
        private val accessToken: String,
        val expiresAtEpochMillis: Long,
        val accountOpaqueId: String,
    ) : BaiduBrokerAuthorizationStatus {
        /**
         * The raw token is readable only within the module through this method; it stays private
         * and out of toString.
         */
        internal fun accessTokenForStore(): String = accessToken
        override fun toString(): String = "BaiduBrokerAuthorizationStatus.Completed([REDACTED])"
    }

    class Failed internal constructor(
        private val sessionId: String,
        private val expiresAtEpochMillis: Long,
    ) : BaiduBrokerAuthorizationStatus {
        override fun toString(): String = "BaiduBrokerAuthorizationStatus.Failed([REDACTED])"

        override fun equals(other: Any?): Boolean = other is Failed &&
            sessionId == other.sessionId &&
            expiresAtEpochMillis == other.expiresAtEpochMillis

        override fun hashCode(): Int = sessionId.hashCode() * 31 + expiresAtEpochMillis.hashCode()
    }

    /**
     * Same fields and equality as Failed but a distinct type, so a Failed and an Expired with
     * equal fields are never equal.
     */
    class Expired internal constructor(
        private val sessionId: String,
        private val expiresAtEpochMillis: Long,
    ) : BaiduBrokerAuthorizationStatus {
        override fun toString(): String = "BaiduBrokerAuthorizationStatus.Expired([REDACTED])"

        override fun equals(other: Any?): Boolean = other is Expired &&
            sessionId == other.sessionId &&
            expiresAtEpochMillis == other.expiresAtEpochMillis

        override fun hashCode(): Int = sessionId.hashCode() * 31 + expiresAtEpochMillis.hashCode()
    }
}
