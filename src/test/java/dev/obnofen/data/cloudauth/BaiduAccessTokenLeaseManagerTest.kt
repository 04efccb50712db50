/*
 * Drives BaiduAccessTokenLeaseManager against ScriptedBroker and an in-memory lease store, using a
 * mutable clock and a refresher that throws when membershipPaid is false. The store records only
 * the account of each accepted broker lease and never fills lease. Reuse of a broker-issued lease
 * therefore comes from the manager itself. The test that sets lease directly shows reuse from the
 * store.
 */
package dev.obnofen.data.cloudauth

import dev.obnofen.data.baidu.BaiduAccessToken
import dev.obnofen.data.baidu.BaiduAccessTokenLease
import dev.obnofen.data.baidu.BaiduFailureCode
import dev.obnofen.data.baidu.BaiduProviderException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class BaiduAccessTokenLeaseManagerTest {
    private val broker = ScriptedBroker()
    private val route = "POST /api/v1/me/archive-providers/baidu/access-token-leases"
    private var now = 1_000_000L
    private val store = object : BaiduAccessTokenLeaseStore {
        var account: String? = null
        var lease: BaiduAccessTokenLease? = null
        var accept = true
        override fun currentAccountOpaqueId() = account
        override fun currentAccessTokenLease() = lease
        // With accept false the store refuses the lease, which the manager reports as a retryable
        // transport failure.
        override fun storeBrokerAccessTokenLease(lease: BaiduBrokerAccessTokenLease): Boolean {
            if (accept) account = lease.accountOpaqueId
            return accept
        }
    }
    private var membershipPaid = true
    private val manager = BaiduAccessTokenLeaseManager(
        client = BaiduBrokerClient(broker.baseUrl, { BEARER }, allowLoopbackHttpForDevelopment = true),
        store = store,
        clockMillis = { now },
        refresher = { if (!membershipPaid) throw IllegalStateException("MEMBERSHIP_REQUIRED") },
    )

    @After
    fun stop() = broker.close()

    private fun brokerLease(token: String, expiresAt: Long, account: String = "account-0001") =
        broker.on(route, 200, """{"accessToken":"$token","expiresAtEpochMillis":$expiresAt,"accountOpaqueId":"$account"}""")

    /**
     * Runs the block and returns the BaiduProviderException it throws. If nothing is thrown, error
     * raises an IllegalStateException that is not caught, and the test fails.
     */
    private fun failure(block: suspend () -> Unit): BaiduProviderException = runBlocking {
        try {
            block()
            error("expected a failure")
        } catch (expected: BaiduProviderException) {
            expected
        }
    }

    @Test
    fun leasesAreReusedUntilTheRenewalMarginOrARejection() = runBlocking {
        brokerLease("token-a", now + 600_000)
        val first = manager.acquire(null)
        assertSame(first, manager.acquire(null))
        assertEquals(1, broker.seen.size)

        brokerLease("token-b", now + 600_000)
        // Passing the lease just obtained forces a new broker call even though it is far from
        // expiry. The renewed lease then becomes the one handed out.
        val renewed = manager.acquire(first)
        assertEquals(2, broker.seen.size)
        assertSame(renewed, manager.acquire(null))

        // Inside the 60 s margin before expiry the cached lease is no longer handed out.
        now += 600_000 - 60_000
        brokerLease("token-c", now + 600_000)
        manager.acquire(null)
        assertEquals(3, broker.seen.size)
    }

    @Test
    fun aStoredUsableLeaseIsUsedWithoutTheBroker() = runBlocking {
        store.account = "account-0001"
        store.lease = BaiduAccessTokenLease(BaiduAccessToken("stored", now + 600_000), "account-0001")
        assertSame(store.lease, manager.acquire(null))
        assertEquals(0, broker.seen.size)
    }

    @Test
    fun brokerLeasesThatCannotBeTrustedOrKeptAreRefused() {
        // A lease expiring in 30 s already lies inside the renewal margin, so the broker answer is
        // treated as malformed.
        brokerLease("token-a", now + 30_000)
        assertEquals(BaiduFailureCode.MALFORMED_RESPONSE, failure { manager.acquire(null) }.code)
        // These steps share one store. account is set to cause the mismatch, then cleared so that
        // the refusal to store is what fails next.
        store.account = "account-0009"
        brokerLease("token-a", now + 600_000)
        assertEquals(BaiduFailureCode.ACCOUNT_MISMATCH, failure { manager.acquire(null) }.code)
        store.account = null
        store.accept = false
        val unstored = failure { manager.acquire(null) }
        assertEquals(BaiduFailureCode.TRANSPORT_FAILED to true, unstored.code to unstored.retryable)
        // Broker error codes map onto provider codes; BAIDU_ACCOUNT_NOT_CONNECTED becomes
        // AUTHORIZATION_REQUIRED.
        broker.on(route, 403, """{"code":"MEMBERSHIP_REQUIRED"}""")
        assertEquals(BaiduFailureCode.MEMBERSHIP_REQUIRED, failure { manager.acquire(null) }.code)
        broker.on(route, 403, """{"code":"BAIDU_ACCOUNT_NOT_CONNECTED"}""")
        assertEquals(BaiduFailureCode.AUTHORIZATION_REQUIRED, failure { manager.acquire(null) }.code)
    }

    @Test
    fun theRefresherGateRunsBeforeEveryAcquire() {
        brokerLease("token-a", now + 600_000)
        membershipPaid = false
        // The refresher throws before any request, so the scripted lease is never fetched.
        runCatching { runBlocking { manager.acquire(null) } }.also { check(it.isFailure) }
        assertEquals(0, broker.seen.size)
    }
}
