/*
 * Tests HttpSaveVaultApi against a JDK HttpServer on loopback that records each request's method,
 * URI and Authorization header. The server answers every request with one mutable canned reply,
 * and the client runs under the debug loopback policy. The tests show that a status reply is read
 * with the bearer and that over-quota usage is kept. Replies that are not strict no-store JSON,
 * error bodies that disagree with their headers, redirects and replies about another vault are all
 * refused, and bad tokens or origins stop a request before it is sent.
 */
package dev.obnofen.data.saveclient

import com.sun.net.httpserver.HttpServer
import dev.obnofen.core.backup.SaveVaultId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress

class HttpSaveVaultApiTest {
    /**
     * 40 characters; the five-letter "short" token is refused without a request.
     */
    private val bearer = "b".repeat(40)
    /**
     * Used 80 plus reserved 30 is 110, over the 100 limit, and the reply gives available 0; the
     * tests accept that value and reject 5.
     */
    private val status = """{"minimumProtocolVersion":1,"serviceStatus":"ENABLED",""" +
        """"quota":{"limitBytes":100,"usedBytes":80,"reservedBytes":30,"availableBytes":0},""" +
        """"capabilities":{"createVault":true,"upload":true,"download":false,"export":true,"storageProvider":"ALIYUN_OSS","storageStatus":"ENABLED_PRESIGNED_V4"},""" +
        """"limits":{"maxFilesPerSnapshot":10,"maxObjectBytes":10,"maxSnapshotBytes":100,"maxActiveUploadIntents":1,"uploadIntentTtlSeconds":60,"credentialTtlSeconds":60,"downloadTicketTtlSeconds":60}}"""

    /** One canned reply for every request: status, headers and body. */
    private var reply: Triple<Int, Map<String, String>, String> = Triple(200, JSON_HEADERS, status)
    private val requests = mutableListOf<String>()
    /**
     * Port 0 takes a free port, and the "/" context catches every path.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("Authorization")}"
            val (code, headers, body) = reply
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = body.toByteArray()
            // A length of -1 tells the JDK server there is no body, as for the empty redirect.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.write(bytes)
            exchange.close()
        }
        start()
    }
    /**
     * Plain HTTP on the bound port; the tests show this origin is accepted only under the debug
     * loopback policy.
     */
    private val baseUrl = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    /**
     * The token lambda returns the same value on each call, so null or a short token can be
     * tested.
     */
    private fun api(token: String? = bearer) = HttpSaveVaultApi(baseUrl, { token }, SaveVaultNetworkPolicy.DEBUG_LOOPBACK_HTTP)

    private fun failureOf(result: SaveVaultResult<*>) = (result as SaveVaultResult.Failure).failure

    @Test
    fun theServiceStatusIsReadWithTheBearerAndOverQuotaUsageIsKept() = runBlocking {
        val read = (api().status() as SaveVaultResult.Success).value
        assertEquals(SaveQuota(100, 80, 30, 0), read.quota)
        assertEquals(false, read.capabilities.download)
        assertEquals(listOf("GET /api/v1/me/save-service Bearer $bearer"), requests)
    }

    @Test
    fun repliesThatAreNotStrictNoStoreJsonAreRejected() = runBlocking {
        val invalid = SaveVaultFailure(SaveVaultFailureKind.INVALID_RESPONSE)
        // Each variant is refused: a decimal or leading-zero number, a duplicate key, inconsistent
        // availability, a PAUSED status, a missing field, trailing content and a boolean sent as a
        // string.
        listOf(
            status.replace("\"usedBytes\":80", "\"usedBytes\":80.0"),
            status.replace("\"usedBytes\":80", "\"usedBytes\":080"),
            status.replace("\"serviceStatus\":\"ENABLED\",", "\"serviceStatus\":\"ENABLED\",\"serviceStatus\":\"ENABLED\","),
            status.replace("\"availableBytes\":0", "\"availableBytes\":5"),
            status.replace("\"serviceStatus\":\"ENABLED\"", "\"serviceStatus\":\"PAUSED\""),
            status.replace("\"download\":false,", ""),
            "$status {}",
            status.replace("\"upload\":true", "\"upload\":\"true\""),
        ).forEach { body ->
            reply = Triple(200, JSON_HEADERS, body)
            // The body is the assertion message, so a failure names the variant.
            assertEquals(body, invalid, failureOf(api().status()))
        }
        // Without Cache-Control: no-store, an otherwise valid reply is refused.
        reply = Triple(200, mapOf("Content-Type" to "application/json"), status)
        assertEquals(invalid, failureOf(api().status()))
        // A server that needs protocol 2 is reported as unsupported, not invalid.
        reply = Triple(200, JSON_HEADERS, status.replace("\"minimumProtocolVersion\":1", "\"minimumProtocolVersion\":2"))
        assertEquals(SaveVaultFailure(SaveVaultFailureKind.UNSUPPORTED_PROTOCOL), failureOf(api().status()))
        // A redirect to another origin is refused rather than followed.
        reply = Triple(302, JSON_HEADERS + ("Location" to "https://elsewhere.example/"), "")
        assertEquals(SaveVaultFailure(SaveVaultFailureKind.UNTRUSTED_ENDPOINT), failureOf(api().status()))
    }

    @Test
    fun errorBodiesMapToTypedFailures() = runBlocking {
        fun error(code: String, retryable: Boolean) =
            """{"code":"$code","message":"m","retryable":$retryable,"retryAfterSeconds":null,"requiredAction":null,"correlationId":"corr-1"}"""
        // The body says retryable, but the expected failure is not, so a 403 does not take its
        // retry flag from the body.
        reply = Triple(403, JSON_HEADERS, error("MEMBERSHIP_REQUIRED", true))
        assertEquals(
            SaveVaultFailure(SaveVaultFailureKind.FORBIDDEN, SaveVaultServerCode.MEMBERSHIP_REQUIRED, retryable = false, correlationId = "corr-1"),
            failureOf(api().status()),
        )
        // An unknown code maps to UNKNOWN, and with the body's retryAfterSeconds null, the 30
        // seconds come from the Retry-After header.
        reply = Triple(503, JSON_HEADERS + ("Retry-After" to "30"), error("SOMETHING_NEW", true))
        assertEquals(
            SaveVaultFailure(SaveVaultFailureKind.SERVICE_UNAVAILABLE, SaveVaultServerCode.UNKNOWN, true, 30L, correlationId = "corr-1"),
            failureOf(api().status()),
        )
        // A status outside the protocol, or a body and header that disagree, invalidates the reply.
        reply = Triple(402, JSON_HEADERS, error("PAYMENT", false))
        assertEquals(SaveVaultFailureKind.INVALID_RESPONSE, failureOf(api().status()).kind)
        // Header 5 against body 6 is a disagreement, so the whole reply is invalid.
        reply = Triple(429, JSON_HEADERS + ("Retry-After" to "5"), error("SLOW_DOWN", true).replace("\"retryAfterSeconds\":null", "\"retryAfterSeconds\":6"))
        assertEquals(SaveVaultFailureKind.INVALID_RESPONSE, failureOf(api().status()).kind)
    }

    @Test
    fun requestsAreRefusedBeforeSendingWhenTheyCannotBeTrusted() = runBlocking {
        // A null token or one too short is refused, and the empty request log below shows neither
        // call reached the server.
        assertEquals(SaveVaultFailure(SaveVaultFailureKind.AUTHORIZATION_REQUIRED), failureOf(api(token = null).status()))
        assertEquals(SaveVaultFailure(SaveVaultFailureKind.AUTHORIZATION_REQUIRED), failureOf(api(token = "short").status()))
        assertEquals(emptyList<String>(), requests)
        // Plain HTTP needs the debug loopback policy, and even that does not allow an address off
        // loopback.
        assertTrue(runCatching { HttpSaveVaultApi(baseUrl, { bearer }) }.isFailure)
        assertTrue(runCatching { HttpSaveVaultApi("http://192.0.2.1:8080", { bearer }, SaveVaultNetworkPolicy.DEBUG_LOOPBACK_HTTP) }.isFailure)
        // The call throws rather than returning a failure when given 101 as its last argument.
        assertTrue(runCatching { api().snapshots(SaveVaultId("vault-0001"), 0, 101) }.isFailure)
        // A well-formed reply about another vault is not bound to this request.
        reply = Triple(200, JSON_HEADERS, """{"vaultId":"vault-0002","vaultRevision":0,"heads":[]}""")
        // The reply is well formed but names vault-0002, so it is refused for a vault-0001
        // request.
        assertEquals(SaveVaultFailure(SaveVaultFailureKind.INVALID_RESPONSE), failureOf(api().heads(SaveVaultId("vault-0001"))))
    }

    private companion object {
        /**
         * Both headers are needed; the status test drops Cache-Control and the reply is refused.
         */
        val JSON_HEADERS = mapOf("Content-Type" to "application/json; charset=utf-8", "Cache-Control" to "no-store")
    }
}
