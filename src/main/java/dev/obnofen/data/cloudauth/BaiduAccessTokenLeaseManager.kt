/*
 * Hands out Baidu access-token leases, with every acquire call serialised behind one mutex. Each
 * call first runs the refresher. It then prefers the cached in-memory lease, then the store's
 * lease, and only then asks the broker. A new lease from the broker has its expiry and account
 * checked before it is saved to the store and cached. Broker failures are mapped to provider
 * exceptions.
 */
package dev.obnofen.data.cloudauth

import dev.obnofen.data.baidu.BaiduAccessTokenLease
import dev.obnofen.data.baidu.BaiduAccessTokenLeaseProvider
import dev.obnofen.data.baidu.BaiduFailureCode
import dev.obnofen.data.baidu.BaiduProviderException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class BaiduAccessTokenLeaseManager(
    private val client: BaiduBrokerClient,
    private val store: BaiduAccessTokenLeaseStore,
    private val clockMillis: () -> Long = System::currentTimeMillis,
    private val refresher: suspend () -> Unit = {},
) : BaiduAccessTokenLeaseProvider {
    private val renewalMutex = Mutex()
    private var inMemoryLease: BaiduAccessTokenLease? = null

    override suspend fun acquire(
        rejectedLease: BaiduAccessTokenLease?,
    ): BaiduAccessTokenLease = renewalMutex.withLock {
        refresher()
        val memoryLease = inMemoryLease
        val storedAccountId = store.currentAccountOpaqueId()
        // Reuse needs a different instance from the rejected one (identity, not equality), an
        // expiry past the skew and the same account as the store.
        if (
            memoryLease != null &&
            memoryLease !== rejectedLease &&
            memoryLease.isUsable() &&
            storedAccountId == memoryLease.accountOpaqueId
        ) {
            return@withLock memoryLease
        }
        // The store's account has changed, so the cache is dropped and the old account's lease is
        // neither returned nor used as the expected account below.
        if (memoryLease != null && storedAccountId != memoryLease.accountOpaqueId) {
            inMemoryLease = null
        }
        // A rejected lease means the caller saw a lease fail, so the stored lease is skipped and
        // the broker is asked for a fresh one.
        if (rejectedLease == null) {
            store.currentAccessTokenLease()?.takeIf { it.isUsable() }
                ?.let {
                    inMemoryLease = it
                    return@withLock it
                }
        }

        when (val result = client.createAccessTokenLease()) {
            is BaiduBrokerResult.Success -> {
                val lease = result.value
                // A fresh lease must outlive the skew. At now 1_000_000, a lease expiring at
                // 1_050_000 fails because the limit is 1_060_000.
                if (lease.expiresAtEpochMillis <= clockMillis() + RENEWAL_SKEW_MILLIS) {
                    throw BaiduProviderException(BaiduFailureCode.MALFORMED_RESPONSE)
                }
                val expectedAccountId = storedAccountId ?: inMemoryLease?.accountOpaqueId
                if (expectedAccountId != null && expectedAccountId != lease.accountOpaqueId) {
                    throw BaiduProviderException(BaiduFailureCode.ACCOUNT_MISMATCH)
                }
                // The lease is cached only after the store accepts it; a false return is reported
                // as a retryable transport failure.
                if (!store.storeBrokerAccessTokenLease(lease)) {
                    throw BaiduProviderException(BaiduFailureCode.TRANSPORT_FAILED, retryable = true)
                }
                return@withLock lease.toProviderLease().also { inMemoryLease = it }
            }
            is BaiduBrokerResult.Failure -> throw result.failure.toProviderException()
        }
    }

    // Usable means the expiry is more than 60 seconds past now, so a lease is renewed before it
    // actually runs out.
    private fun BaiduAccessTokenLease.isUsable(): Boolean = this.expiresAtEpochMillis > clockMillis() + RENEWAL_SKEW_MILLIS

    private fun BaiduBrokerFailure.toProviderException(): BaiduProviderException = when (code) {
        BaiduBrokerFailureCode.MEMBERSHIP_REQUIRED -> BaiduProviderException(BaiduFailureCode.MEMBERSHIP_REQUIRED)
        BaiduBrokerFailureCode.AUTHORIZATION_REQUIRED,
        BaiduBrokerFailureCode.RECENT_AUTH_REQUIRED,
        -> BaiduProviderException(BaiduFailureCode.AUTHORIZATION_REQUIRED)
        BaiduBrokerFailureCode.ACCOUNT_MISMATCH -> BaiduProviderException(BaiduFailureCode.ACCOUNT_MISMATCH)
        BaiduBrokerFailureCode.OAUTH_DISABLED -> BaiduProviderException(BaiduFailureCode.CAPABILITY_DISABLED)
        // Only these codes pass the broker's own retryable flag on.
        BaiduBrokerFailureCode.RATE_LIMITED,
        BaiduBrokerFailureCode.RETRYABLE_SERVICE,
        BaiduBrokerFailureCode.TRANSPORT,
        -> BaiduProviderException(BaiduFailureCode.TRANSPORT_FAILED, retryable = retryable)
        // These codes are all reported as MALFORMED_RESPONSE, and the original code is lost.
        BaiduBrokerFailureCode.SESSION_REPLAYED,
        BaiduBrokerFailureCode.UNTRUSTED_ENDPOINT,
        BaiduBrokerFailureCode.INVALID_RESPONSE,
        BaiduBrokerFailureCode.NOT_CONFIGURED,
        -> BaiduProviderException(BaiduFailureCode.MALFORMED_RESPONSE)
    }

    private companion object {
        const val RENEWAL_SKEW_MILLIS: Long = 60_000L
    }
}
