/*
 * Sends PUT uploads and GET downloads to object storage over HttpURLConnection, running each call
 * on the IO dispatcher. Each call first checks the URI and request headers. It then gets a
 * connection from connectionFactory, checks its type in connection(), configures it and
 * disconnects it in a finally block. PUT streams the source in 64 KiB chunks and hashes exactly
 * the bytes sent. GET buffers the body while reading up to one byte past its limit, which is how
 * it spots bodies that are too large. Response headers pass through an allow-list, and failures
 * surface as OssTransferException codes or as OssTransportException, each telling whether the
 * remote object may have changed.
 */
package dev.obnofen.data.saveoss

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLConnection
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Transport HTTPS basato su [HttpsURLConnection] per richieste PUT/GET verso
 * host virtuali Object Storage ufficiali (o, in debug, verso l'origine loopback di [OssEndpointSetting]).
 *
 * Non segue redirect e non usa cache. Gli header di richiesta e di risposta
 * sono allow-listed e i corpi GET vengono letti in memoria soltanto fino al
 * tetto indicato dalla richiesta (al massimo 4 MiB).
 */
internal class HttpUrlConnectionOssTransport private constructor(
    private val connectTimeoutMillis: Int,
    private val readTimeoutMillis: Int,
    private val endpoint: OssEndpointSetting,
    private val connectionFactory: (URI) -> URLConnection,
) : OssTransport {

    /**
     * The public constructor opens each connection with uri.toURL().openConnection(). The private
     * constructor lets any factory be supplied instead.
     */
    constructor(
        connectTimeoutMillis: Int,
        readTimeoutMillis: Int,
        endpoint: OssEndpointSetting = OssEndpointSetting.OFFICIAL,
    ) : this(
        connectTimeoutMillis = connectTimeoutMillis,
        readTimeoutMillis = readTimeoutMillis,
        endpoint = endpoint,
        connectionFactory = { uri -> uri.toURL().openConnection() },
    )

    /**
     * Timeouts outside these ranges make construction throw IllegalArgumentException. For example,
     * a connect timeout of 100 fails and one of 250 passes.
     */
    init {
        require(connectTimeoutMillis in 250..300_000)
        require(readTimeoutMillis in 1_000..300_000)
    }

    override suspend fun put(request: OssPutRequest): OssHttpResponse = withContext(Dispatchers.IO) {
        validateUri(request.uri)
        validateHeaders(request.headers, PUT_HEADERS)
        // A negative size, a size above Int.MAX_VALUE, or a source whose reported size differs
        // from the expected one fails before any connection is opened.
        if (request.expectedSizeBytes !in 0..Int.MAX_VALUE.toLong() ||
            request.source.sizeBytes != request.expectedSizeBytes
        ) {
            fail(OssSaveTransferFailureCode.SOURCE_CHANGED)
        }
        val connection = connection(request.uri)
        // requestStarted turns true just before the output stream is opened. After that point,
        // every failure is reported as one that may have changed the remote object.
        var requestStarted = false
        try {
            connection.configure("PUT", request.headers)
            connection.doOutput = true
            // Fixed-length streaming sends the declared length and writes the body out as it goes,
            // instead of buffering all of it first.
            connection.setFixedLengthStreamingMode(request.expectedSizeBytes)
            val digest = MessageDigest.getInstance("SHA-256")
            var uploadedBytes = 0L
            requestStarted = true
            connection.outputStream.use { output ->
                val buffer = ByteArray(COPY_BUFFER_BYTES)
                // Each read starts at offset uploadedBytes and never asks for more than what is
                // left. For 150,000 bytes the requests are 65,536, 65,536 and 18,928. A read of
                // zero or less, or one larger than requested, aborts with SOURCE_CHANGED.
                while (uploadedBytes < request.expectedSizeBytes) {
                    val requested = minOf(buffer.size.toLong(), request.expectedSizeBytes - uploadedBytes).toInt()
                    val read = request.source.read(uploadedBytes, buffer, 0, requested)
                    if (read <= 0 || read > requested) fail(OssSaveTransferFailureCode.SOURCE_CHANGED)
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    uploadedBytes += read
                }
                // After exactly expectedSizeBytes bytes, a further one-byte read must return
                // exactly 0. Any other result aborts with SOURCE_CHANGED.
                if (request.source.read(uploadedBytes, buffer, 0, 1) != 0) {
                    fail(OssSaveTransferFailureCode.SOURCE_CHANGED)
                }
            }
            // The status is read only after use has closed the output stream, which completes the
            // request body.
            val status = connection.responseCode
            val headers = connection.responseHeaders()
            OssHttpResponse(
                status = status,
                headers = headers,
                requestBytes = uploadedBytes,
                requestSha256 = digest.digest().toHex(),
            )
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: OssTransferException) {
            // Cancellation is rethrown untouched. Once the upload has started, a transfer failure
            // is rethrown as a copy with the same code, retryable flag and status, but marked as a
            // possible remote change, since the server may already hold some of the bytes.
            if (requestStarted && !failure.remoteMutationMayHaveOccurred) {
                throw OssTransferException(
                    code = failure.code,
                    retryable = failure.retryable,
                    httpStatus = failure.httpStatus,
                    remoteMutationMayHaveOccurred = true,
                )
            }
            throw failure
        } catch (_: Exception) {
            // Any other exception, such as an I/O error or a timeout, becomes
            // OssTransportException carrying requestStarted.
            throw OssTransportException(requestStarted)
        } finally {
            connection.disconnect()
        }
    }

    override suspend fun get(request: OssGetRequest): OssHttpResponse = withContext(Dispatchers.IO) {
        validateUri(request.uri)
        validateHeaders(request.headers, GET_HEADERS)
        // The body limit must be between 1 and 4,194,304 bytes (4 MiB). Anything else is rejected
        // as INVALID_CAPABILITY.
        if (request.maximumBodyBytes !in 1..4_194_304) {
            fail(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
        val connection = connection(request.uri)
        try {
            connection.configure("GET", request.headers)
            connection.doOutput = false
            val status = connection.responseCode
            val headers = connection.responseHeaders()
            // A status outside 200..299 returns only the status and headers, and the body is never
            // read.
            if (status !in 200..299) {
                return@withContext OssHttpResponse(status = status, headers = headers)
            }
            // contentLengthLong is -1 when no length is declared, so only a declared length above
            // the cap fails early. The read loop below still enforces the cap on the actual bytes.
            val declaredLength = connection.contentLengthLong
            if (declaredLength > request.maximumBodyBytes) fail(OssSaveTransferFailureCode.INVALID_RESPONSE)
            val body = connection.inputStream.use { input ->
                val expectedCapacity = if (declaredLength in 0..request.maximumBodyBytes.toLong()) declaredLength.toInt() else 0
                val output = ByteArrayOutputStream(expectedCapacity)
                // The buffer is no bigger than the cap plus one, so a small limit does not
                // allocate 64 KiB.
                val buffer = ByteArray(minOf(COPY_BUFFER_BYTES, request.maximumBodyBytes + 1))
                var total = 0
                while (true) {
                    // With a limit of 10, after 10 bytes there is 1 byte left. If an eleventh byte
                    // arrives, the next pass finds 0 left and fails. If end of stream arrives
                    // instead, a body of exactly 10 bytes is accepted.
                    val remaining = request.maximumBodyBytes + 1 - total
                    if (remaining <= 0) fail(OssSaveTransferFailureCode.INVALID_RESPONSE)
                    val read = input.read(buffer, 0, minOf(buffer.size, remaining))
                    if (read == -1) break
                    if (read == 0) continue
                    output.write(buffer, 0, read)
                    total += read
                }
                output.toByteArray()
            }
            OssHttpResponse(status = status, headers = headers, body = body)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: OssTransferException) {
            // GET is never treated as a change to the remote object, so transfer failures pass
            // through unchanged and other exceptions report false.
            throw failure
        } catch (_: Exception) {
            throw OssTransportException(remoteMutationMayHaveOccurred = false)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Anything other than an HTTPS connection is rejected before configuration, unless the
     * endpoint setting names a loopback origin.
     */
    private fun connection(uri: URI): HttpURLConnection {
        // A connection that is not an HttpURLConnection fails as UNTRUSTED_ENDPOINT. When
        // endpoint.requiresTls is set, a plain HTTP connection fails the same way.
        val connection = connectionFactory(uri) as? HttpURLConnection ?: fail(OssSaveTransferFailureCode.UNTRUSTED_ENDPOINT)
        if (endpoint.requiresTls && connection !is HttpsURLConnection) fail(OssSaveTransferFailureCode.UNTRUSTED_ENDPOINT)
        return connection
    }

    private fun HttpURLConnection.configure(method: String, headers: Map<String, String>) {
        // With redirects off, a response cannot move the request to a URI that validateUri never
        // checked. Caching is turned off in both directions.
        instanceFollowRedirects = false
        useCaches = false
        defaultUseCaches = false
        doInput = true
        connectTimeout = connectTimeoutMillis
        readTimeout = readTimeoutMillis
        requestMethod = method
        headers.forEach { (name, value) -> setRequestProperty(name, value) }
    }

    private fun validateUri(uri: URI) {
        // Every condition here leads to UNTRUSTED_ENDPOINT. The URI must be accepted by endpoint,
        // carry no user info and no fragment, have an ASCII form of at most 16,384 characters, and
        // have a non-blank query.
        if (
            !endpoint.accepts(uri) ||
            uri.rawUserInfo != null ||
            uri.rawFragment != null ||
            uri.toASCIIString().length > 16_384 ||
            uri.rawQuery.isNullOrBlank()
        ) {
            // A URI without a non-blank query also lands here, as does one on a port other than
            // the default or 443 (or the loopback origin's port).
            fail(OssSaveTransferFailureCode.UNTRUSTED_ENDPOINT)
        }
    }

    private fun validateHeaders(headers: Map<String, String>, allowed: Set<String>) {
        // An empty map, or any header name outside the allowed set, is rejected. Names must
        // already be lowercase under Locale.ROOT. Values must be non-blank, at most 4,096
        // characters long, and free of CR, LF and NUL, which keeps each value on a single header
        // line.
        if (headers.isEmpty() || !headers.keys.all { it in allowed }) {
            fail(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
        headers.forEach { (name, value) ->
            if (name != name.lowercase(Locale.ROOT) || value.isBlank() || value.length > 4_096 ||
                value.any { it == '\r' || it == '\n' || it == '\u0000' }
            ) fail(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
    }

    /**
     * The entry with a null key in headerFields (the status line) is skipped, and headers that are
     * not allowed are dropped silently. An allowed header must have one or two well-formed values.
     * If two raw names lowercase to the same key, such as ETag and etag, the response fails
     * instead of merging them.
     */
    private fun HttpURLConnection.responseHeaders(): Map<String, List<String>> {
        val result = linkedMapOf<String, List<String>>()
        for ((rawName, rawValues) in headerFields.orEmpty()) {
            val name = rawName?.lowercase(Locale.ROOT) ?: continue
            if (name !in RESPONSE_HEADERS) continue
            val values = rawValues.orEmpty()
            if (values.isEmpty() || values.size > 2 ||
                values.any { it == null || it.length > 4_096 || it.any { char -> char == '\r' || char == '\n' || char == '\u0000' } }
            ) {
                fail(OssSaveTransferFailureCode.INVALID_RESPONSE)
            }
            if (result.put(name, values.toList()) != null) {
                fail(OssSaveTransferFailureCode.INVALID_RESPONSE)
            }
        }
        return result.toMap()
    }

    /**
     * Each byte is masked to 0..255 and padded to two digits, so 0x0a becomes "0a" and -1 becomes
     * "ff". A SHA-256 digest therefore gives 64 characters.
     */
    private fun ByteArray.toHex(): String =
        joinToString(separator = "") { byte -> byte.toInt().and(0xff).toString(16).padStart(2, '0') }

    /**
     * The return type Nothing lets fail be used as the right side of an elvis operator and as a
     * branch that ends control flow.
     */
    private fun fail(code: OssSaveTransferFailureCode): Nothing {
        throw OssTransferException(code = code)
    }

    companion object {
        /**
         * The same 64 KiB chunk size is used for the PUT copy and the GET read buffer.
         */
        private const val COPY_BUFFER_BYTES = 64 * 1024
        /**
         * validateHeaders rejects any request header whose name is outside the set for its method.
         * RESPONSE_HEADERS lists the only response headers that are kept.
         */
        private val PUT_HEADERS = setOf(
            "content-length", "content-type", "x-oss-object-acl", "x-oss-server-side-encryption",
            "x-oss-meta-winns-sha256", "x-oss-meta-winns-reservation-id", "x-oss-meta-winns-intent-id",
        )
        private val GET_HEADERS = setOf("if-match", "accept-encoding", "range")
        private val RESPONSE_HEADERS = setOf("etag", "x-oss-version-id", "content-range", "content-length", "accept-ranges")
    }
}
