/*
 * Talks to a broker service to check whether Baidu linking is available, start, poll and cancel an
 * OAuth session, obtain access token leases and unlink the account. Every public call goes through
 * request, which fetches a bearer token, opens a connection on Dispatchers.IO, reads at most 64
 * KiB and parses it with parseFlatObject into a flat object that a per-call decoder then checks.
 * Decoders and the parser signal bad data by throwing BrokerProtocolException, which request turns
 * into a non-retryable failure; other exceptions become a retryable TRANSPORT failure. Non-2xx
 * bodies are mapped by decodeFailure. The base URL and allowed authorization hosts are validated
 * once, at construction.
 */
package dev.obnofen.data.cloudauth

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Client for the winNS Baidu broker.
 *
 * The browser authorization URI is parsed and kept in memory only. This type never writes it to
 * logs, persistent storage, analytics, crash metadata, or telemetry.
 */
class BaiduBrokerClient(
    brokerBaseUrl: String,
    private val sessionSource: WinnsBearerTokenProvider,
    pinnedDownloadHosts: Set<String> = emptySet(),
    private val diagnosticsEnabled: Boolean = false,
    // Debug builds (diagnostics on) also reach a loopback broker over http, as
    // loadCloudBrokerConfig allows there.
    private val allowLoopbackHttpForDevelopment: Boolean = diagnosticsEnabled,
    private val diagnostics: (BaiduBrokerTiming) -> Unit = {},
    private val connectionFactory: (URI) -> HttpURLConnection = { uri ->
        uri.toURL().openConnection() as HttpURLConnection
    },
) {
    // Validated at construction, so a base URL with a path, query, user info or a non-HTTPS scheme
    // (other than allowed loopback http) makes the constructor throw IllegalArgumentException.
    private val baseUri = validateBaseUri(brokerBaseUrl, allowLoopbackHttpForDevelopment)
    // Each pinned host is lowercased and checked by validatedHost, and one bad entry fails
    // construction. With the default empty set, every authorization URI in
    // createAuthorizationSession is refused with UNTRUSTED_ENDPOINT.
    private val authorizationHosts = pinnedDownloadHosts.map { validatedHost(it) }.toSet()

    suspend fun inspectCapability(): BaiduBrokerResult<BaiduBrokerCapability> = request(
        method = "GET",
        path = "/api/v1/me/archive-providers/baidu",
        body = null,
    ) { fields ->
        fields.requireExactly("provider", "enabled", "status", "authorizationMode", "connected", "accountOpaqueId")
        if (fields.string("provider") != "BAIDU_NETDISK" ||
            fields.string("authorizationMode") != "SERVER_OAUTH_BROKER"
        ) invalidResponse()
        val enabled = fields.boolean("enabled")
        val status = when (fields.string("status")) {
            "DISABLED_UNCONFIGURED" -> BaiduBrokerStatus.DISABLED_UNCONFIGURED
            "ENABLED" -> BaiduBrokerStatus.ENABLED
            "DISABLED_PENDING_APP_REVIEW" -> BaiduBrokerStatus.DISABLED_PENDING_APP_REVIEW
            else -> BaiduBrokerStatus.UNKNOWN
        }
        // enabled must be true exactly when status is ENABLED; for example enabled=true with
        // DISABLED_PENDING_APP_REVIEW, or any unrecognized status string, is rejected.
        if (status == BaiduBrokerStatus.UNKNOWN || enabled != (status == BaiduBrokerStatus.ENABLED)) invalidResponse()
        val connected = fields.boolean("connected")
        val account = fields.optionalString("accountOpaqueId")
        if (account != null && !ACCOUNT_OPAQUE_ID.matches(account)) invalidResponse()
        // connected must match whether accountOpaqueId is present, and a connected account
        // requires the provider to be enabled; connected=true with a null account, or
        // connected=true while disabled, both fail.
        if (connected != (account != null) || (connected && !enabled)) invalidResponse()
        BaiduBrokerCapability(enabled, status, connected, account)
    }

    suspend fun createAuthorizationSession(): BaiduBrokerResult<BaiduBrokerAuthorizationSession> = request(
        method = "POST",
        path = "/api/v1/me/archive-providers/baidu/oauth-sessions",
        body = "{}".toByteArray(StandardCharsets.UTF_8),
    ) { fields ->
        fields.requireExactly("sessionId", "status", "authorizationUri", "expiresAtEpochMillis")
        val sessionId = fields.string("sessionId")
        if (!SESSION_ID.matches(sessionId) || fields.string("status") != "PENDING") invalidResponse()
        // An unparsable URI string becomes INVALID_RESPONSE, while a well-formed URI that fails
        // the checks below is reported as UNTRUSTED_ENDPOINT.
        val authorization = runCatching { URI(fields.string("authorizationUri")) }.getOrNull()
            ?: invalidResponse()
        // Both sides of the host comparison are lowercased, so case does not matter; an explicit
        // port is accepted only when it is 443, so a pinned host with port 8443 is still refused.
        if (authorization.scheme != "https" || authorization.host == null ||
            authorization.host.lowercase(Locale.ROOT) !in authorizationHosts ||
            authorization.rawUserInfo != null || authorization.fragment != null ||
            (authorization.port != -1 && authorization.port != 443)
        ) throw BrokerProtocolException(BaiduBrokerFailureCode.UNTRUSTED_ENDPOINT)
        val nowMillis = fields.long("expiresAtEpochMillis")
        // Zero or negative expiry values are rejected; no comparison with the current clock is
        // made here.
        if (nowMillis <= 0L) invalidResponse()
        BaiduBrokerAuthorizationSession(sessionId, authorization, nowMillis)
    }

    suspend fun createAccessTokenLease(): BaiduBrokerResult<BaiduBrokerAccessTokenLease> = request(
        method = "POST",
        path = "/api/v1/me/archive-providers/baidu/access-token-leases",
        body = null,
    ) { fields ->
        fields.requireExactly("accessToken", "expiresAtEpochMillis", "accountOpaqueId")
        BaiduBrokerAccessTokenLease(
            accessToken = fields.opaqueValue("accessToken", MAX_ACCESS_TOKEN_CHARS),
            expiresAtEpochMillis = fields.positiveEpochMillis("expiresAtEpochMillis"),
            accountOpaqueId = fields.stableId("accountOpaqueId", ACCOUNT_OPAQUE_ID),
        )
    }

    suspend fun inspectAuthorizationSession(
        sessionId: String,
    ): BaiduBrokerResult<BaiduBrokerAuthorizationStatus> {
        // Checked before any network call; the SESSION_ID character set has no slash, question
        // mark or hash, so the id fills a single path segment when interpolated below.
        if (!SESSION_ID.matches(sessionId)) {
            return BaiduBrokerResult.Failure(BaiduBrokerFailure(BaiduBrokerFailureCode.INVALID_RESPONSE, false))
        }
        return request(
            method = "GET",
            path = "/api/v1/me/archive-providers/baidu/oauth-sessions/$sessionId",
            body = null,
        ) { fields ->
            if (fields.string("sessionId") != sessionId) invalidResponse()
            // Each branch requires the fields that do not belong to its status to be null: only
            // COMPLETED may carry a token and account, and only FAILED a failureCode, which must
            // match ACTION.
            when (fields.string("status")) {
                "PENDING" -> {
                    fields.requireSessionStatusShape()
                    fields.requireNull("accessToken")
                    fields.requireNull("accountOpaqueId")
                    fields.requireNull("failureCode")
                    BaiduBrokerAuthorizationStatus.Pending(
                        sessionId,
                        fields.positiveEpochMillis("expiresAtEpochMillis"),
                    )
                }
                "EXPIRED" -> {
                    fields.requireSessionStatusShape()
                    fields.requireNull("accessToken")
                    fields.requireNull("accountOpaqueId")
                    fields.requireNull("failureCode")
                    BaiduBrokerAuthorizationStatus.Expired(
                        sessionId,
                        fields.positiveEpochMillis("expiresAtEpochMillis"),
                    )
                }
                "COMPLETED" -> {
                    fields.requireSessionStatusShape()
                    fields.requireNull("failureCode")
                    BaiduBrokerAuthorizationStatus.Completed(
                        sessionId,
                        fields.opaqueValue("accessToken", MAX_ACCESS_TOKEN_CHARS),
                        fields.positiveEpochMillis("expiresAtEpochMillis"),
                        fields.stableId("accountOpaqueId", ACCOUNT_OPAQUE_ID),
                    )
                }
                "FAILED" -> {
                    fields.requireSessionStatusShape()
                    fields.requireNull("accessToken")
                    fields.requireNull("accountOpaqueId")
                    fields.stableId("failureCode", ACTION)
                    BaiduBrokerAuthorizationStatus.Failed(
                        sessionId,
                        fields.positiveEpochMillis("expiresAtEpochMillis"),
                    )
                }
                else -> invalidResponse()
            }
        }
    }

    suspend fun cancelAuthorizationSession(
        sessionId: String,
    ): BaiduBrokerResult<BaiduBrokerAuthorizationCancellation> {
        // A bad id never reaches the broker and yields a non-retryable INVALID_RESPONSE.
        if (!SESSION_ID.matches(sessionId)) {
            return BaiduBrokerResult.Failure(BaiduBrokerFailure(BaiduBrokerFailureCode.INVALID_RESPONSE, false))
        }
        return request(
            method = "DELETE",
            path = "/api/v1/me/archive-providers/baidu/oauth-sessions/$sessionId",
            body = null,
        ) { fields ->
            fields.requireExactly("provider", "sessionId", "status")
            if (
                fields.string("provider") != "BAIDU_NETDISK" ||
                fields.string("sessionId") != sessionId
            ) invalidResponse()
            // valueOf throws for any name not in BaiduBrokerCancellationStatus, including a
            // different letter case, and that becomes INVALID_RESPONSE.
            val status = runCatching {
                BaiduBrokerCancellationStatus.valueOf(fields.string("status"))
            }.getOrElse { invalidResponse() }
            BaiduBrokerAuthorizationCancellation(sessionId, status)
        }
    }

    suspend fun unlinkAccount(): BaiduBrokerResult<BaiduBrokerUnlinked> = request(
        method = "DELETE",
        path = "/api/v1/me/archive-providers/baidu",
        body = null,
    ) { fields ->
        fields.requireExactly("provider", "status")
        if (fields.string("provider") != "BAIDU_NETDISK" ||
            fields.string("status") != "UNLINKED"
        ) invalidResponse()
        BaiduBrokerUnlinked
    }

    private suspend fun <T> request(
        method: String,
        path: String,
        body: ByteArray?,
        decode: (FlatJsonObject) -> T,
    ): BaiduBrokerResult<T> = withContext(Dispatchers.IO) {
        // The bearer is fetched on every call; a missing or malformed token returns
        // AUTHORIZATION_REQUIRED before any connection is opened and without reporting
        // diagnostics.
        val bearer = sessionSource.currentBearerToken()
        if (!validBearer(bearer)) {
            return@withContext BaiduBrokerResult.Failure(
                BaiduBrokerFailure(BaiduBrokerFailureCode.AUTHORIZATION_REQUIRED, false),
            )
        }
        // path is absolute, so resolving it against the base URI, whose path is always "/", gives
        // the base origin followed by path.
        val uri = baseUri.resolve(path)
        val started = System.nanoTime()
        var headerLatency: Long? = null
        var status: Int? = null
        // The label only feeds timing diagnostics; the GET, POST and DELETE session calls all fall
        // through to OAUTH_SESSION.
        val operation = when {
            path == "/api/v1/me/archive-providers/baidu" && method == "DELETE" ->
                BaiduBrokerOperation.UNLINK
            path == "/api/v1/me/archive-providers/baidu" ->
                BaiduBrokerOperation.CAPABILITY
            path.endsWith("/access-token-leases") ->
                BaiduBrokerOperation.TOKEN_LEASE
            else -> BaiduBrokerOperation.OAUTH_SESSION
        }
        // Observer failures never affect the request outcome.
        fun report() = runCatching {
            // Times are milliseconds since started; headerLatency and status stay null when the
            // failure happens before a response code arrives.
            if (diagnosticsEnabled) diagnostics(BaiduBrokerTiming(
                operation = operation,
                elapsedMillis = (System.nanoTime() - started) / 1_000_000,
                headersMillis = headerLatency,
                httpStatus = status,
            ))
        }
        var connection: HttpURLConnection? = null
        try {
            connection = connectionFactory(uri)
            // The connection type, not only the URI scheme, decides whether HTTPS is in use, so a
            // factory returning a plain HttpURLConnection is refused unless this is loopback http
            // with the development flag.
            val https = connection as? HttpsURLConnection
            val development = allowLoopbackHttpForDevelopment && uri.scheme == "http" && isLoopback(uri.host)
            if (https == null && !development) {
                throw BrokerProtocolException(BaiduBrokerFailureCode.UNTRUSTED_ENDPOINT)
            }
            connection.apply {
                // Redirects are not followed, and any 3xx is turned into UNTRUSTED_ENDPOINT below,
                // so the request with its bearer header never moves on to a Location target.
                instanceFollowRedirects = false
                useCaches = false
                doInput = true
                connectTimeout = 10_000
                readTimeout = 15_000
                requestMethod = method
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $bearer")
                if (body != null) {
                    // An oversized body fails require with IllegalArgumentException, which the
                    // generic Exception catch reports as retryable TRANSPORT. Fixed-length mode
                    // must be set before outputStream is opened.
                    require(body.size <= MAX_REQUEST_BYTES)
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    setFixedLengthStreamingMode(body.size)
                    outputStream.use { it.write(body) }
                }
            }
            // Reading responseCode sends the request and waits for headers; headerLatency is taken
            // right after.
            status = connection.responseCode
            headerLatency = (System.nanoTime() - started) / 1_000_000
            if (status in 300..399) {
                throw BrokerProtocolException(BaiduBrokerFailureCode.UNTRUSTED_ENDPOINT)
            }
            // errorStream may be null; the empty substitute then fails parseFlatObject, so an
            // error response without a body ends as INVALID_RESPONSE instead of reaching
            // decodeFailure.
            val stream = if (status >= 400) connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
            else connection.inputStream
            val bytes = stream.readBounded()
            val fields = parseFlatObject(bytes)
            val result: BaiduBrokerResult<T> = if (status in 200..299) {
                BaiduBrokerResult.Success(decode(fields))
            } else {
                BaiduBrokerResult.Failure(decodeFailure(status, fields))
            }
            connection.disconnect()
            report()
            result
        } catch (_: CancellationException) {
            // Must stay before the Exception catch: CancellationException is an
            // IllegalStateException, so it would otherwise be reported as TRANSPORT. Rethrowing
            // keeps the coroutine cancelled.
            connection?.disconnect()
            report()
            throw CancellationException("winNS broker request cancelled")
        } catch (cause: BrokerProtocolException) {
            // Protocol problems from validation, decoding or parsing are never retryable; the
            // thrown code is passed through.
            connection?.disconnect()
            report()
            BaiduBrokerResult.Failure(BaiduBrokerFailure(cause.code, false))
        } catch (_: Exception) {
            // Any other exception, such as an IOException or a timeout, is treated as a retryable
            // TRANSPORT failure.
            connection?.disconnect()
            report()
            BaiduBrokerResult.Failure(BaiduBrokerFailure(BaiduBrokerFailureCode.TRANSPORT, true))
        } catch (throwable: Throwable) {
            // Throwables that are not Exceptions still release the connection and report timing,
            // then propagate unchanged.
            connection?.disconnect()
            report()
            throw throwable
        }
    }

    private fun decodeFailure(status: Int, fields: FlatJsonObject): BaiduBrokerFailure {
        // A failure body without a string code is itself a protocol error, giving INVALID_RESPONSE
        // whatever the status.
        val code = fields.optionalString("code") ?: invalidResponse()
        val retryable = fields.optionalBoolean("retryable") ?: false
        // Must lie in 1..86,400; a value of 0 or 90,000 turns the whole failure into
        // INVALID_RESPONSE.
        val retryAfterSeconds = fields.optionalLong("retryAfterSeconds")?.also { value ->
            if (value !in 1..MAX_RETRY_AFTER_SECONDS) invalidResponse()
        }
        val requiredAction = fields.optionalString("requiredAction")?.also { value ->
            if (!ACTION.matches(value)) invalidResponse()
        }
        // Rules apply in order, so 401 or code AUTH_REQUIRED wins over everything: a 503 with
        // AUTH_REQUIRED maps to AUTHORIZATION_REQUIRED, and a 429 is RATE_LIMITED whatever its
        // code.
        val failure = when {
            status == 401 || code == "AUTH_REQUIRED" ||
                (status == 403 && code in setOf("BAIDU_ACCOUNT_NOT_CONNECTED", "BAIDU_REAUTHORIZATION_REQUIRED")) ->
                BaiduBrokerFailureCode.AUTHORIZATION_REQUIRED
            status == 403 && code == "MEMBERSHIP_REQUIRED" ->
                BaiduBrokerFailureCode.MEMBERSHIP_REQUIRED
            status == 403 && code == "RECENT_AUTH_REQUIRED" ->
                BaiduBrokerFailureCode.RECENT_AUTH_REQUIRED
            status == 403 && code == "ACCOUNT_MISMATCH" ->
                BaiduBrokerFailureCode.ACCOUNT_MISMATCH
            status == 409 && code in setOf("OAUTH_SESSION_REPLAYED", "SESSION_REPLAYED") ->
                BaiduBrokerFailureCode.SESSION_REPLAYED
            status == 503 && code == "BAIDU_OAUTH_DISABLED" ->
                BaiduBrokerFailureCode.OAUTH_DISABLED
            status == 429 -> BaiduBrokerFailureCode.RATE_LIMITED
            status >= 500 -> BaiduBrokerFailureCode.RETRYABLE_SERVICE
            else -> BaiduBrokerFailureCode.INVALID_RESPONSE
        }
        // The server's retryable flag counts only for RETRYABLE_CODES: a 500 with retryable=true
        // stays retryable, a 403 MEMBERSHIP_REQUIRED with retryable=true becomes false.
        return BaiduBrokerFailure(
            code = failure,
            retryable = retryable && failure in RETRYABLE_CODES,
            retryAfterSeconds = retryAfterSeconds,
            requiredAction = requiredAction,
        )
    }

    // Reads and closes the stream, stopping with INVALID_RESPONSE once the total would pass 64
    // KiB; for example 62,000 bytes read plus a chunk of 8,192 gives 70,192, above 65,536, so it
    // throws before writing that chunk.
    private fun InputStream.readBounded(): ByteArray = use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            if (output.size() + read > MAX_RESPONSE_BYTES) invalidResponse()
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }

    // Carries a failure code out of validators and decoders; request catches it and returns a
    // non-retryable failure with that code.
    class BrokerProtocolException(
        val code: BaiduBrokerFailureCode,
    ) : RuntimeException(code.name)

    companion object {
        private const val MAX_RESPONSE_BYTES = 64 * 1024
        private const val MAX_REQUEST_BYTES = 4 * 1024
        private const val MAX_ACCESS_TOKEN_CHARS = 8 * 1024
        private const val MAX_RETRY_AFTER_SECONDS = 86_400L
        /**
         * Ids are 8 to 192 characters: a letter or digit followed by 7 to 191 letters, digits,
         * dots, underscores, colons or hyphens.
         */
        val SESSION_ID = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{7,191}")
        val ACCOUNT_OPAQUE_ID = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{7,191}")
        /**
         * Codes are 2 to 64 upper-case letters, digits or underscores, starting with a letter.
         */
        private val ACTION = Regex("[A-Z][A-Z0-9_]{1,63}")
        /**
         * Hosts must be lowercase, at most 253 characters, not start with a hyphen and contain at
         * least one dot, so a single-label name does not match.
         */
        val HOST = Regex("(?=.{1,253}$)(?!-)[a-z0-9-]+(?:\\.[a-z0-9-]+)+")
        private val RETRYABLE_CODES = setOf(
            BaiduBrokerFailureCode.OAUTH_DISABLED,
            BaiduBrokerFailureCode.RATE_LIMITED,
            BaiduBrokerFailureCode.RETRYABLE_SERVICE,
        )

        fun invalidResponse(): Nothing =
            throw BrokerProtocolException(BaiduBrokerFailureCode.INVALID_RESPONSE)

        fun validBearer(value: String?): Boolean {
            // Tokens must be 32 to 2048 printable ASCII characters with no space or control
            // character; a 31-character token, or one containing a space, is refused.
            if (value == null || value.length !in 32..2048) return false
            return value.all { it.code in 0x21..0x7e }
        }

        fun validateBaseUri(value: String, allowLoopback: Boolean): URI {
            // Trailing slashes are trimmed and one appended, so a base with or without a final
            // slash parses alike, while a base carrying a path segment keeps a longer path and
            // fails the path check.
            val uri = runCatching { URI("${value.trimEnd('/')}/") }.getOrElse {
                throw IllegalArgumentException("Invalid winNS broker base URL")
            }
            val https = uri.scheme == "https"
            val development = allowLoopback && uri.scheme == "http" && isLoopback(uri.host)
            require(https || development) { "The winNS broker must use HTTPS" }
            require(uri.host != null && uri.rawUserInfo == null && uri.query == null && uri.fragment == null) {
                "Invalid winNS broker origin"
            }
            // HTTPS allows only the default port or 443; loopback http may use any port in
            // 1..65535.
            require(uri.port == -1 || (https && uri.port == 443) || (development && uri.port in 1..65535)) {
                "Invalid winNS broker port"
            }
            require(uri.path == "/") { "The winNS broker base URL cannot contain a path" }
            return uri
        }

        fun validatedHost(value: String): String {
            val host = value.lowercase(Locale.ROOT)
            // Besides the HOST pattern, names made only of digits and dots, such as IPv4 literals,
            // and any wildcard are refused.
            require(HOST.matches(host) && !host.matches(Regex("[0-9.]+")) && '*' !in host) {
                "Invalid reviewed authorization host"
            }
            return host
        }

        fun isLoopback(host: String?): Boolean =
            host in setOf("localhost", "127.0.0.1", "::1", "[::1]", "10.0.2.2")
    }
}

// Parses a single JSON object whose values are only strings, booleans, integers or null.
private fun parseFlatObject(bytes: ByteArray): FlatJsonObject {
    // An empty body, including the empty substitute for a missing errorStream, is rejected before
    // parsing.
    if (bytes.isEmpty()) BaiduBrokerClient.invalidResponse()
    return try {
        JsonReader(InputStreamReader(bytes.inputStream(), StandardCharsets.UTF_8)).use { reader ->
            reader.isLenient = false
            if (reader.peek() != JsonToken.BEGIN_OBJECT) BaiduBrokerClient.invalidResponse()
            reader.beginObject()
            val values = LinkedHashMap<String, Any?>()
            while (reader.hasNext()) {
                val field = reader.nextName()
                // Duplicates are refused even when the earlier value was null, because null is
                // stored as a map entry.
                if (field.length > 128 || values.containsKey(field)) BaiduBrokerClient.invalidResponse()
                // Only scalars are accepted; a nested object or array reaches the else branch and
                // fails.
                val value = when (reader.peek()) {
                    JsonToken.STRING -> reader.nextString().also {
                        if (it.length > 4096) BaiduBrokerClient.invalidResponse()
                    }
                    JsonToken.BOOLEAN -> reader.nextBoolean()
                    // Numbers are read as text and kept only as plain integers that fit a Long;
                    // 1.0, 1e3 and 9223372036854775808 all fail.
                    JsonToken.NUMBER -> {
                        val raw = reader.nextString()
                        val integer = Regex("-?[0-9]+").takeIf { it.matches(raw) }?.let {
                            raw.toLongOrNull()
                        } ?: BaiduBrokerClient.invalidResponse()
                        integer
                    }
                    JsonToken.NULL -> null.also { reader.nextNull() }
                    else -> BaiduBrokerClient.invalidResponse()
                }
                values[field] = value
            }
            reader.endObject()
            if (reader.peek() != JsonToken.END_DOCUMENT) BaiduBrokerClient.invalidResponse()
            FlatJsonObject(values)
        }
    } catch (failure: BaiduBrokerClient.BrokerProtocolException) {
        // Already-mapped protocol failures are rethrown first so the generic catch does not
        // replace them; any other reader error, such as malformed JSON, becomes INVALID_RESPONSE.
        throw failure
    } catch (e: Exception) {
        BaiduBrokerClient.invalidResponse()
    }
}
