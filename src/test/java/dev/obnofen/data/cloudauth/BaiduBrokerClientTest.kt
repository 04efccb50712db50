/*
 * Checks how BaiduBrokerClient validates broker answers from ScriptedBroker. Capability and
 * session replies must match the expected shape exactly, authorization URIs must point at a pinned
 * HTTPS host, and error statuses map onto BaiduBrokerFailureCode values. A fresh client is built
 * per call, reading the mutable bearer through sessionSource and reporting timings into a shared
 * list. This lets tests change the bearer or diagnostics between calls. Several checks compare
 * broker.seen before and after a call to show that a refused call sent nothing.
 */
package dev.obnofen.data.cloudauth

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BaiduBrokerClientTest {
    private val broker = ScriptedBroker()
    private val timings = mutableListOf<BaiduBrokerTiming>()
    private var bearer: String? = BEARER
    private fun client(diagnostics: Boolean = true) = BaiduBrokerClient(
        brokerBaseUrl = broker.baseUrl,
        sessionSource = { bearer },
        pinnedDownloadHosts = setOf("openapi.baidu.com"),
        diagnosticsEnabled = diagnostics,
        allowLoopbackHttpForDevelopment = true,
        diagnostics = { timings += it },
    )

    @After
    fun stop() = broker.close()

    /**
     * A null account is written as the JSON literal null rather than a quoted string.
     */
    private fun capability(enabled: Boolean, status: String, connected: Boolean, account: String?) =
        """{"provider":"BAIDU_NETDISK","enabled":$enabled,"status":"$status","authorizationMode":"SERVER_OAUTH_BROKER","connected":$connected,"accountOpaqueId":${account?.let { "\"$it\"" } ?: "null"}}"""

    /**
     * Casts to Failure, so a Success here fails the test with a ClassCastException.
     */
    private fun <T> failureCode(result: BaiduBrokerResult<T>) = (result as BaiduBrokerResult.Failure).failure.code

    @Test
    fun capabilityAnswersMustBeExactAndConsistent() = runBlocking {
        val route = "GET /api/v1/me/archive-providers/baidu"
        broker.on(route, 200, capability(true, "ENABLED", true, "account-0001"))
        assertEquals(
            BaiduBrokerResult.Success(BaiduBrokerCapability(true, BaiduBrokerStatus.ENABLED, true, "account-0001")),
            client().inspectCapability(),
        )
        assertEquals("Bearer $BEARER", broker.seen.single().authorization)
        // Each body is refused: a pending-review status with enabled true, and ENABLED and
        // connected with no account. So are enabled false yet connected, an unknown status and an
        // extra field. Numbers in place of booleans (every "true" becomes 1) and trailing data
        // after the object are refused too.
        listOf(
            capability(true, "DISABLED_PENDING_APP_REVIEW", false, null),
            capability(true, "ENABLED", true, null),
            capability(false, "DISABLED_UNCONFIGURED", true, "account-0001"),
            capability(true, "SOMETHING_NEW", false, null),
            capability(true, "ENABLED", false, null).replace("}", ""","extra":1}"""),
            capability(true, "ENABLED", false, null).replace("true", "1"),
            capability(true, "ENABLED", false, null) + "{}",
        ).forEach { body ->
            broker.on(route, 200, body)
            assertEquals(body, BaiduBrokerFailureCode.INVALID_RESPONSE, failureCode(client().inspectCapability()))
        }
        assertEquals(BaiduBrokerOperation.CAPABILITY, timings.first().operation)
        assertEquals(200, timings.first().httpStatus)
    }

    @Test
    fun authorizationUrisMustUseAPinnedHttpsHost() = runBlocking {
        val route = "POST /api/v1/me/archive-providers/baidu/oauth-sessions"
        fun session(uri: String) = """{"sessionId":"session-0001","status":"PENDING","authorizationUri":"$uri","expiresAtEpochMillis":99}"""
        broker.on(route, 200, session("https://openapi.baidu.com/oauth/2.0/authorize?x=1"))
        val started = (client().createAuthorizationSession() as BaiduBrokerResult.Success).value
        assertEquals("openapi.baidu.com", started.authorizationUri.host)
        assertEquals("{}", broker.seen.single().body)
        // The refused URIs have an unpinned host, plain http, an explicit port and a user-info
        // part.
        listOf("https://evil.example.com/a", "http://openapi.baidu.com/a", "https://openapi.baidu.com:8443/a", "https://u@openapi.baidu.com/a")
            .forEach { uri ->
                broker.on(route, 200, session(uri))
                assertEquals(uri, BaiduBrokerFailureCode.UNTRUSTED_ENDPOINT, failureCode(client().createAuthorizationSession()))
            }
        val sent = broker.seen.size
        // A session id with path segments is rejected before any request is sent, as the unchanged
        // seen count shows.
        assertEquals(BaiduBrokerFailureCode.INVALID_RESPONSE, failureCode(client().inspectAuthorizationSession("../../x")))
        assertEquals(sent, broker.seen.size)
    }

    @Test
    fun errorAnswersAreMappedAndNothingLeavesWithoutABearer() = runBlocking {
        val route = "POST /api/v1/me/archive-providers/baidu/access-token-leases"
        broker.on(route, 403, """{"code":"MEMBERSHIP_REQUIRED","retryable":true}""")
        // The broker's retryable true is not carried over for MEMBERSHIP_REQUIRED; the failure
        // comes back as not retryable.
        assertEquals(BaiduBrokerFailure(BaiduBrokerFailureCode.MEMBERSHIP_REQUIRED, false), (client().createAccessTokenLease() as BaiduBrokerResult.Failure).failure)
        broker.on(route, 503, """{"code":"BUSY","retryable":true,"retryAfterSeconds":5,"requiredAction":"RETRY_LATER"}""")
        assertEquals(
            BaiduBrokerFailure(BaiduBrokerFailureCode.RETRYABLE_SERVICE, true, 5, "RETRY_LATER"),
            (client().createAccessTokenLease() as BaiduBrokerResult.Failure).failure,
        )
        broker.on(route, 401, """{"code":"ANY"}""")
        assertEquals(BaiduBrokerFailureCode.AUTHORIZATION_REQUIRED, failureCode(client().createAccessTokenLease()))
        // A 503 with no code is treated as an invalid answer rather than a service failure.
        broker.on(route, 503, """{"retryable":true}""")
        assertEquals(BaiduBrokerFailureCode.INVALID_RESPONSE, failureCode(client().createAccessTokenLease()))
        // Set through script directly because on() cannot add headers. A redirect to another host
        // yields UNTRUSTED_ENDPOINT.
        broker.script[route] = { ScriptedBroker.Reply(302, "", mapOf("Location" to "https://elsewhere.example/")) }
        assertEquals(BaiduBrokerFailureCode.UNTRUSTED_ENDPOINT, failureCode(client().createAccessTokenLease()))
        // A token containing a space is refused even with status 200.
        broker.on(route, 200, """{"accessToken":"tok en","expiresAtEpochMillis":5,"accountOpaqueId":"account-0001"}""")
        assertEquals(BaiduBrokerFailureCode.INVALID_RESPONSE, failureCode(client().createAccessTokenLease()))

        val sent = broker.seen.size
        // A bearer this short is refused locally: no request is sent and the result asks for
        // authorization.
        bearer = "short"
        assertEquals(BaiduBrokerFailureCode.AUTHORIZATION_REQUIRED, failureCode(client().createAccessTokenLease()))
        assertEquals(sent, broker.seen.size)
        timings.clear()
        bearer = BEARER
        client(diagnostics = false).createAccessTokenLease()
        assertTrue(timings.isEmpty())
    }
}
