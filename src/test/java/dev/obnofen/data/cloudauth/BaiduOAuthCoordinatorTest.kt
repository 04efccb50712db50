/*
 * Drives BaiduOAuthCoordinator through ScriptedBroker with an in-memory journal and token store,
 * and a pollDelay that advances the clock instead of waiting. Starting authorization writes a
 * pending session to the journal. Polling after return reads that session back and asks the broker
 * for its status until it completes. It then stores the completion and clears the journal.
 */
package dev.obnofen.data.cloudauth

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class BaiduOAuthCoordinatorTest {
    private val broker = ScriptedBroker()
    private var now = 1_000_000L
    private val journal = object : BaiduOAuthSessionJournal {
        var pending: PendingBaiduOAuthSession? = null
        override fun readPending() = pending
        override fun replacePending(session: PendingBaiduOAuthSession): Boolean { pending = session; return true }
        // Ignores sessionId and always clears, so the tests see only whether the coordinator asked
        // to clear.
        override fun clearPending(sessionId: String?): Boolean { pending = null; return true }
    }
    private val tokens = object : BaiduBrokerTokenStore {
        var account: String? = null
        // Session ids of stored completions, used to answer wasIssuedFrom.
        val issuedFrom = mutableSetOf<String>()
        override fun currentAccountOpaqueId() = account
        override fun storeBrokerCompletion(completion: BaiduBrokerAuthorizationStatus.Completed): Boolean {
            account = completion.accountOpaqueId
            issuedFrom += completion.sessionId
            return true
        }
        override fun wasIssuedFrom(sessionId: String) = sessionId in issuedFrom
    }
    private val coordinator = BaiduOAuthCoordinator(
        BaiduBrokerClient(broker.baseUrl, { BEARER }, setOf("openapi.baidu.com"), allowLoopbackHttpForDevelopment = true),
        tokens,
        journal,
        clockMillis = { now },
        pollDelay = { now += it },
    )

    @After
    fun stop() = broker.close()

    /**
     * Status body for session-0001. The expiry is fixed at the initial clock value plus 600 s, and
     * a null token or account becomes JSON null.
     */
    private fun status(status: String, token: String? = null, account: String? = null) = """{"sessionId":"session-0001","status":"$status",""" +
        """"accessToken":${token?.let { "\"$it\"" } ?: "null"},"expiresAtEpochMillis":${1_000_000L + 600_000},""" +
        """"accountOpaqueId":${account?.let { "\"$it\"" } ?: "null"},"failureCode":null}"""

    @Test
    fun authorizationIsJournaledPolledToCompletionAndStored() = runBlocking {
        broker.on(
            "POST /api/v1/me/archive-providers/baidu/oauth-sessions", 200,
            """{"sessionId":"session-0001","status":"PENDING","authorizationUri":"https://openapi.baidu.com/a","expiresAtEpochMillis":${now + 600_000}}""",
        )
        val started = coordinator.beginAuthorization()
        assertEquals("https://openapi.baidu.com/a", (started as BaiduAuthorizationStartResult.OpenBrowser).authorizationUri().toString())
        assertEquals("session-0001", journal.pending?.sessionId)
        // The journal still holds session-0001, so a second start is answered AlreadyPending.
        assertSame(BaiduAuthorizationStartResult.AlreadyPending, coordinator.beginAuthorization())

        var polls = 0
        // Answers PENDING on the first two polls and COMPLETED on the third, so the coordinator
        // has to keep polling through pending replies.
        broker.script["GET /api/v1/me/archive-providers/baidu/oauth-sessions/session-0001"] = {
            polls++
            ScriptedBroker.Reply(200, if (polls < 3) status("PENDING") else status("COMPLETED", "token-x", "account-0001"))
        }
        assertTrue(coordinator.pollAfterReturn() is BaiduAuthorizationResumeResult.Connected)
        assertEquals(3, polls)
        assertEquals("account-0001", tokens.account)
        assertEquals(null, journal.pending)
        // The journal was cleared on success, so another poll has nothing to resume.
        assertSame(BaiduAuthorizationResumeResult.Idle, coordinator.pollAfterReturn())
    }

    @Test
    fun aCompletionForAnotherAccountOrAnExpiredSessionIsNotStored() = runBlocking {
        tokens.account = "account-0001"
        journal.pending = PendingBaiduOAuthSession("session-0001", now + 600_000, "account-0001")
        broker.on("GET /api/v1/me/archive-providers/baidu/oauth-sessions/session-0001", 200, status("COMPLETED", "token-x", "account-0002"))
        // The completion names account-0002 while the store holds account-0001. It is rejected,
        // the stored account is unchanged, and the pending entry is still cleared.
        val mismatch = coordinator.pollAfterReturn() as BaiduAuthorizationResumeResult.Rejected
        assertEquals(BaiduBrokerFailureCode.ACCOUNT_MISMATCH, mismatch.failure.code)
        assertEquals("account-0001", tokens.account)
        assertEquals(null, journal.pending)

        // With an expiry one millisecond in the past, Expired is returned without a request; seen
        // still holds only the earlier poll.
        journal.pending = PendingBaiduOAuthSession("session-0001", now - 1, null)
        assertSame(BaiduAuthorizationResumeResult.Expired, coordinator.pollAfterReturn())
        assertEquals(1, broker.seen.size)
    }
}
