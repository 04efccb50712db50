/*
 * Sends Baidu HTTP requests over HttpURLConnection, and only after each request has passed host,
 * method, header and size rules. execute runs validateRequest, opens a connection to the request's
 * own host or to serviceOrigin, and turns off redirects and caching. It then writes any form or
 * multipart body, reads the status and an allowlisted set of response headers, and hands back a
 * response that owns the open connection. A timing event is reported once per request: by the
 * response's closeAction if a response was handed out, otherwise by execute's catch block before
 * the connection is disconnected.
 */
package dev.obnofen.data.baidu

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLConnection
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

/** Host-guarded, manual-redirect HTTPS transport. */
internal class HttpUrlConnectionBaiduTransport private constructor(
    reviewedDownloadHosts: Set<String>,
    private val connectTimeoutMillis: Int,
    private val readTimeoutMillis: Int,
    private val connectionFactory: (URI) -> URLConnection,
    private val enableKeepAlive: Boolean,
    private val diagnosticsEnabled: Boolean,
    private val serviceOrigin: URI?,
    private val timingSink: BaiduTransportTimingSink,
) : BaiduHttpTransport {
    /**
     * Configured hosts are lowercased and must pass validateConfiguredHost, so one bad entry makes
     * construction fail.
     */
    private val allowedHosts = reviewedDownloadHosts.map(::validateConfiguredHost).toSet()

    init {
        // Both timeouts must be between 1 and 300000 ms; HttpURLConnection would treat zero as no
        // timeout at all.
        require(connectTimeoutMillis in 1..300_000) { "Invalid Baidu connect timeout" }
        require(readTimeoutMillis in 1..300_000) { "Invalid Baidu read timeout" }
        // The Baidu API hosts stay in the allowlist whatever download hosts are configured.
        require(allowedHosts.containsAll(FIXED_API_HOSTS)) { "Official Baidu API hosts cannot be removed" }
        // The origin may hold only a scheme, host and port, because execute appends the request's
        // raw path and query to it verbatim.
        require(serviceOrigin == null || (serviceOrigin.scheme in setOf("http", "https") &&
            serviceOrigin.host != null && serviceOrigin.rawPath.isNullOrEmpty() && serviceOrigin.rawQuery == null)) {
            "Invalid Baidu service origin"
        }
    }

    /**
     * Public entry point: the fixed API hosts are always merged in, and connections are opened
     * with URL.openConnection.
     */
    constructor(
        reviewedDownloadHosts: Set<String> = emptySet(),
        connectTimeoutMillis: Int = 10_000,
        readTimeoutMillis: Int = 60_000,
        enableKeepAlive: Boolean = false,
        diagnosticsEnabled: Boolean = false,
        /**
         * Where requests go on the wire. Null (the default) connects to the Baidu host each request
         * names; a test points this at a loopback stand-in, which then receives every request that
         * passed the host rules, with the same path and query.
         */
        serviceOrigin: URI? = null,
        timingSink: BaiduTransportTimingSink = BaiduTransportTimingSink {},
    ) : this(
        FIXED_API_HOSTS + reviewedDownloadHosts,
        connectTimeoutMillis,
        readTimeoutMillis,
        { it.toURL().openConnection() },
        enableKeepAlive,
        diagnosticsEnabled,
        serviceOrigin,
        timingSink,
    )

    override fun execute(request: BaiduHttpRequest): BaiduHttpResponse {
        val start = System.nanoTime()
        var headersMillis: Long? = null
        var connection: HttpURLConnection? = null
        var keepOpenForResponse = false
        var status: Int? = null
        return try {
            validateRequest(request)
            connection = if (serviceOrigin == null) {
                connectionFactory(request.uri) as? HttpsURLConnection
            } else {
                connectionFactory(URI(serviceOrigin.toASCIIString() + request.uri.rawPath +
                    (request.uri.rawQuery?.let { "?$it" } ?: ""))) as? HttpURLConnection
            } ?: fail(BaiduFailureCode.UNTRUSTED_HOST)
            val selected = connection
            // Redirects are never followed here, so each hop must come back through execute and be
            // checked again by validateRequest; callers reject or follow a 3xx themselves.
            selected.instanceFollowRedirects = false
            // Caching is off both for this connection and as the default for later ones, so every
            // response comes from the server.
            selected.useCaches = false
            selected.defaultUseCaches = false
            selected.doInput = true
            selected.connectTimeout = connectTimeoutMillis
            selected.readTimeout = readTimeoutMillis
            selected.requestMethod = request.method
            request.headers.forEach { (name, value) -> selected.setRequestProperty(name, value) }
            // The body must be written before responseCode is read, because reading the status
            // sends the request.
            writeBody(selected, request.body)
            val statusCode = selected.responseCode
            status = statusCode
            // Time to the status line and headers is measured separately from total time, which is
            // measured when the response is closed.
            headersMillis = (System.nanoTime() - start).coerceAtLeast(0L) / 1_000_000
            val headers = validatedResponseHeaders(selected)
            // For 4xx and 5xx the error stream is used; it can be null, in which case the response
            // gets an empty stream.
            val body = if (statusCode >= 400) selected.errorStream else selected.inputStream
            // From here on the catch block neither disconnects nor reports timing; closeAction on
            // the response takes over both.
            keepOpenForResponse = true
            // Only when keep-alive is on and the status is 2xx is the stream closed while the
            // socket stays reusable; every other case disconnects. Errors from closing the stream
            // are ignored.
            val close = if (enableKeepAlive && statusCode in 200..299) {
                {
                    if (body != null) {
                        try {
                            body.close()
                        } catch (_: Exception) {
                        }
                    }
                    Unit
                }
            } else selected::disconnect
            // A 3xx is flagged as redirected and its Location header is passed through, so the
            // caller can send a new request to be validated.
            BaiduHttpResponse(
                status = statusCode,
                headers = headers,
                body = body ?: ByteArrayInputStream(ByteArray(0)),
                redirected = statusCode in 300..399,
                closeAction = {
                    try {
                        close()
                    } finally {
                        // Timing is reported in finally, so it happens even if closing throws.
                        reportTiming(request.operation, start, status, null, headersMillis)
                    }
                },
            )
        } catch (error: Throwable) {
            val failure = error
            // If reporting itself throws, the connection is still disconnected before that error
            // propagates; otherwise the original failure is rethrown after cleanup.
            try {
                if (!keepOpenForResponse) {
                    reportTiming(request.operation, start, status, failure::class.java.simpleName, headersMillis)
                }
            } catch (timingError: Throwable) {
                if (!keepOpenForResponse) connection?.disconnect()
                throw timingError
            }
            if (!keepOpenForResponse) connection?.disconnect()
            throw failure
        }
    }

    private fun reportTiming(
        operation: String,
        start: Long,
        status: Int?,
        failureType: String?,
        headersMillis: Long?,
    ) {
        // With diagnostics off, nothing is sent to the sink.
        if (!diagnosticsEnabled) return
        // Operation names outside the lowercase token pattern are reported as "unknown". Any error
        // the sink throws is swallowed by runCatching.
        val safeOperation = operation.takeIf { it.matches(SAFE_OPERATION) } ?: "unknown"
        runCatching {
            timingSink.recorded(
                BaiduTransportTimingEvent(
                    operation = safeOperation,
                    elapsedMillis = (System.nanoTime() - start).coerceAtLeast(0L) / 1_000_000,
                    httpStatus = status,
                    failureType = failureType,
                    headersMillis = headersMillis,
                )
            )
        }
    }

    private fun validateRequest(request: BaiduHttpRequest) {
        val host = request.uri.host?.lowercase(Locale.ROOT)
        val uploadAuthority = request.locatedUploadAuthority
        val downloadRedirectAuthority = request.downloadRedirectAuthority
        val cachedDownloadAuthority = request.cachedDownloadAuthority
        val canonicalHost = host != null && request.uri.host == host
        val allowedBaseHost = host != null && host in allowedHosts
        // An upload host that a lookup returned is accepted only for "slice", only when it exactly
        // matches the recorded authority, and only under .pcs.baidu.com.
        val allowedLocatedUpload = host != null && canonicalHost && uploadAuthority != null &&
            request.operation == "slice" &&
            uploadAuthority.exactHost == host && host.endsWith(".pcs.baidu.com")
        // Redirect hops for a download must be GETs from a redirect operation, aimed at exactly
        // the recorded authority, on either an allowlisted host or a baidupcs.com CDN host.
        val allowedDownloadRedirect = host != null &&
            canonicalHost &&
            downloadRedirectAuthority != null &&
            request.operation in DOWNLOAD_REDIRECT_OPERATIONS &&
            request.method == "GET" &&
            downloadRedirectAuthority.exactHost == host &&
            (allowedBaseHost || isDynamicDownloadCdnHost(host))
        // A cached range read also needs a Range header of the exact form bytes=N-M and
        // Accept-Encoding identity, so the bytes come back unencoded.
        val allowedCachedDownload = host != null &&
            canonicalHost &&
            cachedDownloadAuthority != null &&
            request.operation == "range-cached" &&
            request.method == "GET" &&
            cachedDownloadAuthority.exactHost == host &&
            request.headers["Range"]
                ?.matches(SAFE_RANGE_HEADER) == true &&
            request.headers["Accept-Encoding"] == "identity" &&
            (allowedBaseHost || isDynamicDownloadCdnHost(host))
        // Beyond the host checks, every request must use https, carry at most one of the three
        // authorities, have no user info or fragment, use the default port or 443, and keep its
        // URI within 16384 characters.
        if (request.uri.scheme != "https" ||
            !canonicalHost ||
            (!allowedBaseHost && !allowedLocatedUpload && !allowedDownloadRedirect &&
                !allowedCachedDownload) ||
            (uploadAuthority != null && !allowedLocatedUpload) ||
            (downloadRedirectAuthority != null && !allowedDownloadRedirect) ||
            (cachedDownloadAuthority != null && !allowedCachedDownload) ||
            listOf(uploadAuthority, downloadRedirectAuthority, cachedDownloadAuthority)
                .count { it != null } > 1 ||
            request.uri.rawUserInfo != null ||
            request.uri.rawFragment != null ||
            request.uri.port !in setOf(-1, 443) ||
            request.uri.toASCIIString().length > 16_384
        ) {
            fail(BaiduFailureCode.UNTRUSTED_HOST)
        }
        if (request.method !in setOf("GET", "POST")) {
            fail(BaiduFailureCode.INVALID_ARGUMENT)
        }
        // A GET must have an empty body and a POST must have a non-empty body; any other pairing
        // is rejected.
        if ((request.method == "GET") != (request.body == BaiduRequestBody.Empty)) {
            fail(BaiduFailureCode.INVALID_ARGUMENT)
        }
        // Header names must match the allowlist exactly, including case. Values with control
        // characters such as CR or LF are rejected, since they would split header lines.
        request.headers.forEach { (name, value) ->
            if (name !in ALLOWED_REQUEST_HEADERS ||
                value.length > 4_096 || value.any(Char::isISOControl)
            ) {
                fail(BaiduFailureCode.INVALID_ARGUMENT)
            }
        }
    }

    private fun writeBody(connection: HttpURLConnection, body: BaiduRequestBody) {
        when (body) {
            BaiduRequestBody.Empty -> connection.doOutput = false
            is BaiduRequestBody.Form -> {
                if (body.fields.size > 32) fail(BaiduFailureCode.INVALID_ARGUMENT)
                // Fields are sorted by key, so the encoding is deterministic: {b="2", a="x y"}
                // becomes "a=x+y&b=2".
                val encoded = body.fields.entries
                    .sortedBy { it.key }
                    .joinToString("&") { (name, value) -> "${encode(name)}=${encode(value)}" }
                val payload = encoded.toByteArray(StandardCharsets.UTF_8)
                if (payload.size > 1_048_576) {
                    fail(BaiduFailureCode.INVALID_ARGUMENT)
                }
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                // Fixed-length streaming sends Content-Length and streams the bytes, instead of
                // letting the connection buffer the whole body.
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { it.write(payload) }
            }
            is BaiduRequestBody.Multipart -> {
                // The field name and filename go into a quoted Content-Disposition header
                // unescaped, so they are limited to safe characters. The payload must be 1 byte to
                // 4 MiB.
                if (!body.fieldName.matches(SAFE_MULTIPART_TOKEN) ||
                    !body.filename.matches(SAFE_MULTIPART_TOKEN) ||
                    body.bytes.isEmpty() ||
                    body.bytes.size > 4_194_304
                ) {
                    fail(BaiduFailureCode.INVALID_ARGUMENT)
                }
                // A random UUID boundary makes it very unlikely that the boundary appears inside
                // the payload.
                val boundary = "winns-${UUID.randomUUID()}"
                val prefix = (
                    "--$boundary\r\n" +
                        "Content-Disposition: form-data; name=\"${body.fieldName}\"; " +
                        "filename=\"${body.filename}\"\r\n" +
                        "Content-Type: application/octet-stream\r\n\r\n"
                    ).toByteArray(StandardCharsets.US_ASCII)
                val suffix = "\r\n--$boundary--\r\n".toByteArray(StandardCharsets.US_ASCII)
                // The total is summed as a Long, so the fixed-length mode is given the exact byte
                // count of prefix, payload and suffix.
                val total = prefix.size.toLong() + body.bytes.size + suffix.size
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                connection.setFixedLengthStreamingMode(total)
                // Single-part body streamed with a fixed length: prefix, payload, closing boundary.
                connection.outputStream.use { output ->
                    output.write(prefix)
                    output.write(body.bytes)
                    output.write(suffix)
                }
            }
        }
    }

    /**
     * Only the four listed headers are returned. Names are matched case-insensitively, and the
     * null key holding the status line is skipped.
     */
    private fun validatedResponseHeaders(connection: HttpURLConnection): Map<String, String> {
        val result = linkedMapOf<String, String>()
        for (name in RESPONSE_HEADERS) {
            val values = connection.headerFields.entries
                .filter { (key, _) -> key != null && key.equals(name, ignoreCase = true) }
                .flatMap { it.value.orEmpty() }
            // A header that appears more than once, is longer than 4096 characters or contains
            // control characters fails the whole response as MALFORMED_RESPONSE.
            if (values.size > 1 || values.any { it.length > 4_096 || it.any(Char::isISOControl) }) {
                fail(BaiduFailureCode.MALFORMED_RESPONSE)
            }
            values.singleOrNull()?.let { result[name] = it }
        }
        return result
    }

    private companion object {
        /**
         * Requires at least two dot-separated lowercase labels of at most 63 characters each, with
         * no leading or trailing hyphen, and at most 253 characters in total.
         */
        val SAFE_HOST = Regex("(?=.{1,253}$)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")
        val SAFE_MULTIPART_TOKEN = Regex("[A-Za-z0-9._-]{1,128}")
        val SAFE_OPERATION = Regex("[a-z0-9-]{1,64}")
        val SAFE_RANGE_HEADER = Regex("bytes=[0-9]+-[0-9]+")
        val FIXED_API_HOSTS = setOf("pan.baidu.com", "d.pcs.baidu.com")
        val DOWNLOAD_REDIRECT_OPERATIONS = setOf("range-redirect", "range-redirect-2")
        val ALLOWED_REQUEST_HEADERS = setOf("User-Agent", "Range", "Accept-Encoding")
        val RESPONSE_HEADERS = setOf("Content-Range", "Content-Length", "Content-Encoding", "Location")

        fun validateConfiguredHost(rawHost: String): String {
            val host = rawHost.lowercase(Locale.ROOT)
            if (!host.matches(SAFE_HOST) || host.contains('*') || host.matches(Regex("[0-9.]+"))) {
                fail(BaiduFailureCode.UNTRUSTED_HOST)
            }
            return host
        }

        /**
         * CDN hosts are accepted by suffix instead of by list, but they must still be well-formed
         * host names.
         */
        fun isDynamicDownloadCdnHost(host: String): Boolean =
            host.matches(SAFE_HOST) && host.endsWith(".baidupcs.com")

        fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)
    }
}
