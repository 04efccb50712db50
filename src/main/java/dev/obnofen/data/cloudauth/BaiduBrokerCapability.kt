package dev.obnofen.data.cloudauth

/**
 * View of whether the broker is enabled and whether an account is connected.
 *
 * Enabled must match [BaiduBrokerStatus.ENABLED], a connection requires an enabled broker, and a
 * connected state always carries an account id.
 */
class BaiduBrokerCapability(
    val enabled: Boolean,
    val status: BaiduBrokerStatus,
    val connected: Boolean,
    val accountOpaqueId: String?,
) {
    /**
     * Each require throws IllegalArgumentException, so an inconsistent capability cannot be
     * constructed.
     */
    init {
        require(enabled == (status == BaiduBrokerStatus.ENABLED))
        // For example, connected=true with any status other than ENABLED fails here.
        require(!connected || enabled)
        // A non-null account id with connected=false is rejected as well, not only the reverse.
        require(connected == (accountOpaqueId != null))
    }

    override fun equals(other: Any?): Boolean = other is BaiduBrokerCapability &&
        enabled == other.enabled &&
        status == other.status &&
        connected == other.connected &&
        accountOpaqueId == other.accountOpaqueId

    override fun hashCode(): Int {
        var result = enabled.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + connected.hashCode()
        result = 31 * result + (accountOpaqueId?.hashCode() ?: 0)
        return result
    }

    /**
     * Unlike the other types, this toString prints the account id.
     */
    override fun toString(): String =
        "BaiduBrokerCapability(" +
            "enabled=$enabled, " +
            "status=$status, " +
            "connected=$connected, " +
            "accountOpaqueId=$accountOpaqueId)"
}
