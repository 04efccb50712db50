/*
 * Tests the account session client against a scripted broker and an in-memory session store, with
 * a fixed clock and a counter for the refresher callback. A login posts the credentials once and
 * checks the reply exactly; only then is the session stored and the refresher called. A reply with
 * a mismatched field or an unexpected extra one yields INVALID_RESPONSE and stores nothing. Bad
 * input is refused before any request. A 401 on the session read and any logout clear the local
 * session. The constructor checks the broker origin.
 */
package dev.obnofen.data.cloudauth

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WinnsAccountSessionClientTest {
    private val broker = ScriptedBroker()
    private val sessions = MemorySessions()
    /**
     * Counts refresher calls: a successful login and a 401 that clears the session each add one,
     * and failed logins add none.
     */
    private var refreshes = 0
    /**
     * Fixed clock, so the expected expiry is always now + 3_600_000, one hour later.
     */
    private val now = 1_700_000_000_000L
    /**
     * The broker listens on plain-HTTP loopback, so the client needs the development flag; the
     * last test shows the same origin refused without it.
     */
    private val client = WinnsAccountSessionClient(
        brokerBaseUrl = broker.baseUrl,
        sessions = sessions,
        devices = { DEVICE },
        clockMillis = { now },
        refresher = { refreshes++ },
        allowLoopbackHttpForDevelopment = true,
    )

    @After
    fun stop() = broker.close()

    /**
     * Builds the exact login answer; extra is spliced in before the closing brace to add a field
     * the client must not accept.
     */
    private fun loginReply(deviceId: String = DEVICE, extra: String = "") =
        """{"tokenType":"Bearer","bearerToken":"$BEARER","userId":"user-1","deviceId":"$deviceId","expiresAtEpochMillis":${now + 3_600_000}$extra}"""

    @Test
    fun loginSendsTheCredentialsOnceAndStoresTheIssuedSession() = runBlocking {
        broker.on("POST /api/v1/auth/password/sessions", 200, loginReply())
        // The quote, backslash and non-ASCII letter check that the password is JSON-escaped in the
        // request body, as the next assertion spells out.
        val result = client.login("player.one", WinnsPassword.from("pa\"ss\\wörd"))

        assertEquals(WinnsAccountResult.Success(WinnsAccountState.SignedIn("user-1", DEVICE, now + 3_600_000)), result)
        assertEquals("""{"username":"player.one","password":"pa\"ss\\wörd","deviceId":"$DEVICE"}""", broker.seen.single().body)
        // The login request carries no Authorization header.
        assertEquals(null, broker.seen.single().authorization)
        assertEquals(BEARER, sessions.bearer)
        assertEquals(1, refreshes)
    }

    @Test
    fun aLoginAnswerThatIsNotExactlyRightIsRevokedAndNotStored() = runBlocking {
        // One reply names another device and one adds an admin field; both are refused.
        for (reply in listOf(loginReply(deviceId = "and_other_device_0123456789"), loginReply(extra = ""","admin":true"""))) {
            // Cleared each round, so after the loop the list holds only the last attempt's
            // requests: a single POST and nothing after it.
            broker.seen.clear()
            broker.on("POST /api/v1/auth/password/sessions", 200, reply)
            val result = client.login("player.one", WinnsPassword.from("password-1"))
            assertEquals(WinnsAccountFailureCode.INVALID_RESPONSE, (result as WinnsAccountResult.Failure).failure.code)
            assertEquals(null, sessions.stored)
        }
        assertEquals(listOf("POST"), broker.seen.map { it.method })
        assertEquals(0, refreshes)
    }

    @Test
    fun loginFailuresAreClassifiedAndBadInputNeverLeaves() = runBlocking {
        // A 429 with a code and retryAfterSeconds becomes RATE_LIMITED, retryable, with 30
        // seconds.
        broker.on("POST /api/v1/auth/password/sessions", 429, """{"code":"LOGIN_RATE_LIMITED","retryAfterSeconds":30}""")
        val limited = (client.login("player.one", WinnsPassword.from("password-1")) as WinnsAccountResult.Failure).failure
        assertEquals(WinnsAccountFailure(WinnsAccountFailureCode.RATE_LIMITED, true, 30), limited)
        // An error status whose body has no code is an invalid response, not a server failure.
        broker.on("POST /api/v1/auth/password/sessions", 500, """{"retryable":true}""")
        assertEquals(WinnsAccountFailureCode.INVALID_RESPONSE, (client.login("player.one", WinnsPassword.from("password-1")) as WinnsAccountResult.Failure).failure.code)
        // Records how many requests went out, so the next two calls, a five-letter password and a
        // one-letter username, can be shown to send none.
        val sent = broker.seen.size
        assertEquals(WinnsAccountFailureCode.INVALID_INPUT, (client.login("player.one", WinnsPassword.from("short")) as WinnsAccountResult.Failure).failure.code)
        assertEquals(WinnsAccountFailureCode.INVALID_INPUT, (client.login("a", WinnsPassword.from("password-1")) as WinnsAccountResult.Failure).failure.code)
        assertEquals(sent, broker.seen.size)
    }

    @Test
    fun aSessionTheServerNoLongerHonoursIsClearedLocally() = runBlocking {
        // Seeds a stored session so the session read sends its bearer and then meets a 401.
        sessions.storeAuthenticatedSession(WinnsAuthenticatedSession(BEARER, "user-1", DEVICE, now + 3_600_000))
        broker.on("GET /api/v1/auth/session", 401, """{"code":"AUTH_REQUIRED"}""")
        assertEquals(WinnsAccountResult.Success(WinnsAccountState.SignedOut), client.readAccountState())
        assertEquals("Bearer $BEARER", broker.seen.single().authorization)
        assertEquals(null, sessions.bearer)
        assertEquals(1, refreshes)

        // Logging out clears locally even when the server fails.
        sessions.storeAuthenticatedSession(WinnsAuthenticatedSession(BEARER, "user-1", DEVICE, now + 3_600_000))
        // The 503 maps to SERVICE_UNAVAILABLE, and the result still reports the local session as
        // cleared.
        broker.on("DELETE /api/v1/auth/session", 503, """{"code":"DOWN","retryable":true}""")
        val logout = client.logout() as WinnsLogoutResult.Failed
        assertEquals(WinnsAccountFailureCode.SERVICE_UNAVAILABLE to true, logout.failure.code to logout.localSessionCleared)
        assertEquals(null, sessions.bearer)
        // An error answer without a code is an invalid response; the local session is still cleared.
        sessions.storeAuthenticatedSession(WinnsAuthenticatedSession(BEARER, "user-1", DEVICE, now + 3_600_000))
        broker.on("DELETE /api/v1/auth/session", 503, "{}")
        assertEquals(WinnsAccountFailureCode.INVALID_RESPONSE, (client.logout() as WinnsLogoutResult.Failed).failure.code)
        assertEquals(null, sessions.bearer)
    }

    @Test
    fun theBrokerOriginMustBeHttpsOrADevelopmentLoopback() {
        // Each origin is refused: plain HTTP off loopback, a path, a query, an explicit port and a
        // non-HTTPS scheme.
        listOf("http://broker.example", "https://broker.example/api", "https://broker.example?x=1", "https://broker.example:8443", "ftp://broker.example")
            .forEach { url ->
                val refused = runCatching { WinnsAccountSessionClient(url, sessions, { DEVICE }) }
                assertTrue(url, refused.isFailure)
            }
        // Without the development flag, the loopback HTTP origin is refused.
        assertTrue(runCatching { WinnsAccountSessionClient(broker.baseUrl, sessions, { DEVICE }) }.isFailure)
        WinnsAccountSessionClient("https://broker.example", sessions, { DEVICE })
        // Built outside runCatching, so the test expects this constructor not to throw with
        // diagnosticsEnabled set.
        WinnsAccountSessionClient(broker.baseUrl, sessions, { DEVICE }, diagnosticsEnabled = true)
    }
}
