/*
 * Provides the shared builders for the Baidu tests: an approved policy, token leases, canned
 * responses, a recording transport, a query decoder, a client factory and a failure matcher.
 */
package dev.obnofen.data.baidu

import java.io.ByteArrayInputStream
import java.net.URI
import java.net.URLDecoder

internal const val ACCOUNT = "account-0001"
/**
 * Serves as the default lease expiry, far past the default clock value of 1_000.
 */
internal const val FAR_FUTURE = 4_000_000_000_000L

internal fun approvedPolicy(delete: Boolean = true) = BaiduApplicationPolicy(
    applicationDirectory = "/apps/WinNS",
    applicationApproved = true,
    brokerConfigured = true,
    allowPrecheckedPathDelete = delete,
)

internal fun lease(token: String = "token-1", expiresAt: Long = FAR_FUTURE, account: String = ACCOUNT) =
    BaiduAccessTokenLease(BaiduAccessToken(token, expiresAt), account)

/**
 * redirected is set for any 3xx status, so a scripted redirect looks the same as one from a real
 * transport.
 */
internal fun response(status: Int, body: String = "", headers: Map<String, String> = emptyMap()) = BaiduHttpResponse(
    status = status,
    headers = headers,
    body = ByteArrayInputStream(body.toByteArray()),
    redirected = status in 300..399,
    closeAction = {},
)

/** Records every request and answers from a script keyed by the request's operation name. */
internal class ScriptedTransport(
    private val answer: (BaiduHttpRequest) -> BaiduHttpResponse,
) : BaiduHttpTransport {
    val requests = mutableListOf<BaiduHttpRequest>()
    override fun execute(request: BaiduHttpRequest): BaiduHttpResponse {
        requests += request
        return answer(request)
    }
}

/**
 * Splits the raw query on & and decodes each side of the first =. A parameter without = maps to
 * itself, and a repeated name keeps its last value.
 */
internal fun URI.queryMap(): Map<String, String> = rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

internal fun driveClient(
    transport: BaiduHttpTransport,
    policy: BaiduApplicationPolicy = approvedPolicy(),
    token: BaiduAccessToken? = BaiduAccessToken("token-1", FAR_FUTURE),
    clockMillis: () -> Long = { 1_000L },
) = BaiduDriveClient(policy, transport, { token }, clockMillis)

/**
 * Runs block and returns the BaiduProviderException it throws once its code matches. A block that
 * finishes without throwing fails with expected code, and other exception types propagate.
 */
internal fun expectFailure(code: BaiduFailureCode, block: () -> Unit): BaiduProviderException {
    val error = try {
        block()
        null
    } catch (failure: BaiduProviderException) {
        failure
    }
    checkNotNull(error) { "expected $code" }
    org.junit.Assert.assertEquals(code, error.code)
    return error
}
