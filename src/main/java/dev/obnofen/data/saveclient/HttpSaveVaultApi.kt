/*
 * Implements SaveVaultApi over HttpURLConnection, turning each vault operation into one JSON
 * request run through sendRequest. sendRequest does all the shared work: it runs on the IO
 * dispatcher, gets a bearer token, resolves the path against the base origin checked at
 * construction, and rejects connections that go elsewhere or lack the required transport. It then
 * sends the optional body, requires strict response headers and an 8 MiB cap, and decodes the
 * reply. Each operation passes a bind predicate that the decoded value must pass, so replies that
 * do not echo the request are rejected. Failures come back as SaveVaultResult.Failure values,
 * while coroutine cancellation is always rethrown.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.SaveVaultId

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * The connectionFactory can be replaced, but requireTrustedConnection still checks whatever
 * connection it returns. clockMillis is read only when checking upload credential expiry.
 */
public class HttpSaveVaultApi(
    baseUrl: String,
    private val bearerTokens: SaveVaultBearerTokenProvider,
    private val networkPolicy: SaveVaultNetworkPolicy = SaveVaultNetworkPolicy.HTTPS_ONLY,
    private val clockMillis: () -> Long = System::currentTimeMillis,
    private val connectionFactory: (URI) -> HttpURLConnection = { uri ->
        uri.toURL().openConnection() as HttpURLConnection
    }
) : SaveVaultApi {

    // Computed once, so a bad origin or a disallowed scheme throws IllegalArgumentException from
    // the constructor rather than failing later. The stored value always has path "/" and an
    // explicit port.
    private val baseUri = validateBaseUri(baseUrl, networkPolicy)

    // No bind is given, so any status body that decodes is accepted.
    override suspend fun status(): SaveVaultResult<SaveServiceStatus> = sendRequest(
        method = "GET",
        path = "/api/v1/me/save-service",
        successStatus = HttpURLConnection.HTTP_OK,
        decode = SaveVaultWireJson::decodeStatus
    )

    // The idempotency key is sent as a header. A decoded vault whose game, player or compatibility
    // group differs from the request goes through invalidResponse instead of being returned.
    override suspend fun createVault(
        idempotencyKey: String,
        request: CreateSaveVaultRequest
    ): SaveVaultResult<SaveVault> = sendRequest(
        method = "POST",
        path = "/api/v1/save-vaults",
        successStatus = HttpURLConnection.HTTP_CREATED,
        body = SaveVaultWireJson.encode(request),
        idempotencyKey = idempotencyKey,
        decode = SaveVaultWireJson::decodeVault,
        bind = { vault ->
            vault.gameId == request.gameId &&
                vault.playerId == request.playerId &&
                vault.compatibilityGroup == request.compatibilityGroup
        }
    )

    // Only the vault id is echoed, so heads for another vault are rejected.
    override suspend fun heads(vaultId: SaveVaultId): SaveVaultResult<SaveVaultHeads> = sendRequest(
        method = "GET",
        path = "/api/v1/save-vaults/${vaultId.value}/heads",
        successStatus = HttpURLConnection.HTTP_OK,
        decode = SaveVaultWireJson::decodeHeads,
        bind = { heads -> heads.vaultId == vaultId }
    )

    // The bind compares every reservation field the client can predict from the request, including
    // each reserved object's hash and size through reservationsMatchManifest.
    override suspend fun createUploadIntent(
        vaultId: SaveVaultId,
        idempotencyKey: String,
        request: CreateSaveUploadIntentRequest
    ): SaveVaultResult<SaveUploadIntent> = sendRequest(
        method = "POST",
        path = "/api/v1/save-vaults/${vaultId.value}/upload-intents",
        successStatus = HttpURLConnection.HTTP_CREATED,
        body = SaveVaultWireJson.encode(request),
        idempotencyKey = idempotencyKey,
        decode = SaveVaultWireJson::decodeUploadIntent,
        bind = { intent ->
            intent.vaultId == vaultId &&
                intent.branchName == request.branchName &&
                intent.expectedHeadRevision == request.expectedHeadRevision &&
                intent.parentSnapshotId == request.parentSnapshotId &&
                intent.manifestSha256 == request.manifest.manifestSha256 &&
                intent.totalBytes == request.manifest.expectedTotalBytes &&
                intent.fileCount == request.manifest.files.size &&
                reservationsMatchManifest(intent, request.manifest)
        }
    )

    // No body and no idempotency key are sent. Expiry must be strictly after now and no later than
    // the intent's own expiry. For example, with now 1000 and an intent expiring at 5000,
    // credentials expiring at 1000 or 6000 are rejected and 4000 is accepted.
    override suspend fun uploadCredentials(
        intent: SaveUploadIntent
    ): SaveVaultResult<SaveUploadCredentials> = sendRequest(
        method = "POST",
        path = "/api/v1/save-upload-intents/${intent.intentId.value}/credentials",
        successStatus = HttpURLConnection.HTTP_OK,
        decode = SaveVaultWireJson::decodeUploadCredentials,
        bind = { credentials ->
            credentials.intentId == intent.intentId &&
                credentials.expiresAtEpochMillis > clockMillis() &&
                credentials.expiresAtEpochMillis <= intent.expiresAtEpochMillis &&
                uploadGrantMatchesIntent(credentials, intent)
        }
    )

    override suspend fun finalizeUploadIntent(
        intent: SaveUploadIntent,
        request: FinalizeSaveUploadIntentRequest
    ): SaveVaultResult<SaveUploadIntent> {
        // The ids are compared as sets, so order does not matter, and a repeated claim counts
        // once.
        val claimedReservationIds = request.objects.map { it.reservationId }.toSet()
        val activeReservationIds = intent.objects.map { it.reservationId }.toSet()
        // This runs before sendRequest, so a mismatch throws IllegalArgumentException to the
        // caller rather than returning a Failure, and no request is sent.
        require(claimedReservationIds == activeReservationIds) {
            "Finalize claims must bind every reserved object exactly once"
        }
        // The result must be in a terminal state and keep every identity field of the given
        // intent. Its state and expiry are free to change.
        return sendRequest(
            method = "POST",
            path = "/api/v1/save-upload-intents/${intent.intentId.value}/finalize",
            successStatus = HttpURLConnection.HTTP_OK,
            body = SaveVaultWireJson.encode(request),
            decode = SaveVaultWireJson::decodeUploadIntent,
            bind = { result ->
                result.state in TERMINAL_UPLOAD_STATES &&
                    sameIntentIdentity(result, intent)
            }
        )
    }

    override suspend fun snapshots(
        vaultId: SaveVaultId,
        page: Int,
        size: Int
    ): SaveVaultResult<SaveSnapshotPage> {
        // For example, size 0 or 101, or page -1, throws IllegalArgumentException before any
        // request is made.
        require(page >= 0 && size in 1..100) { "Snapshot page request is invalid" }
        // The page must echo the requested page and size. An empty item list passes the vault
        // check trivially.
        return sendRequest(
            method = "GET",
            path = "/api/v1/save-vaults/${vaultId.value}/snapshots?page=$page&size=$size",
            successStatus = HttpURLConnection.HTTP_OK,
            decode = SaveVaultWireJson::decodeSnapshotPage,
            bind = { result ->
                result.page == page &&
                    result.size == size &&
                    result.items.all { it.vaultId == vaultId }
            }
        )
    }

    // Snapshot ids are compared as sets, so the server may reorder them or drop duplicates.
    override suspend fun createExport(
        vaultId: SaveVaultId,
        request: CreateSaveExportRequest
    ): SaveVaultResult<SaveExportPlan> = sendRequest(
        method = "POST",
        path = "/api/v1/save-vaults/${vaultId.value}/exports",
        successStatus = HttpURLConnection.HTTP_CREATED,
        body = SaveVaultWireJson.encode(request),
        decode = SaveVaultWireJson::decodeExportPlan,
        bind = { result ->
            result.vaultId == vaultId &&
                result.formatVersion == request.formatVersion &&
                result.snapshotIds.toSet() == request.snapshotIds.toSet()
        }
    )

    // Returns Success only when the status equals successStatus, the body decodes, and bind
    // accepts the value. Every other outcome becomes a Failure.
    private suspend fun <T : Any> sendRequest(
        method: String,
        path: String,
        successStatus: Int,
        body: ByteArray? = null,
        idempotencyKey: String? = null,
        decode: (ByteArray) -> T,
        bind: (T) -> Boolean = { true }
    ): SaveVaultResult<T> = withContext(Dispatchers.IO) {
        // Checked first so a cancelled caller never fetches a token or opens a connection.
        currentCoroutineContext().ensureActive()

        val bearer = try {
            bearerTokens.currentBearerToken()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            return@withContext failed(SaveVaultFailureKind.TRANSPORT, retryable = true)
        }
        // A token that is null, not 32 to 2048 characters long, or holds control characters fails
        // as non-retryable without touching the network.
        if (!validBearer(bearer)) {
            return@withContext failed(SaveVaultFailureKind.AUTHORIZATION_REQUIRED)
        }
        // The request body is held to the same 8 MiB limit used for responses.
        if (body != null && body.size > MAX_RESPONSE_BYTES) {
            return@withContext failed(SaveVaultFailureKind.REQUEST_TOO_LARGE)
        }

        // Declared outside the try so the finally block can disconnect whatever was opened.
        var connection: HttpURLConnection? = null
        try {
            // endpoint and requireTrustedConnection throw SaveClientProtocolException, which the
            // catch below maps to its kind.
            val endpoint = endpoint(path)
            connection = connectionFactory(endpoint)
            // Checked before any request property is set or data is sent.
            requireTrustedConnection(connection, endpoint)
            // Redirects are left for the 3xx check below, which turns them into
            // UNTRUSTED_ENDPOINT.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.defaultUseCaches = false
            connection.allowUserInteraction = false
            connection.doInput = true
            connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = READ_TIMEOUT_MILLIS
            connection.requestMethod = method
            connection.setRequestProperty(HEADER_ACCEPT, MEDIA_TYPE_JSON)
            // Only uncompressed responses are requested, and validateResponseHeaders rejects any
            // other encoding.
            connection.setRequestProperty(HEADER_ACCEPT_ENCODING, "identity")
            connection.setRequestProperty(HEADER_CACHE_CONTROL, "no-store")
            connection.setRequestProperty(HEADER_PRAGMA, "no-cache")
            connection.setRequestProperty(HEADER_AUTHORIZATION, "Bearer $bearer")
            if (idempotencyKey != null) {
                connection.setRequestProperty(HEADER_IDEMPOTENCY_KEY, idempotencyKey)
            }

            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty(HEADER_CONTENT_TYPE, MEDIA_TYPE_JSON_UTF8)
                // A fixed length lets the body stream without buffering. Opening outputStream
                // starts the exchange.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { output -> output.write(body) }
            }

            // Checked again before blocking on the status line.
            currentCoroutineContext().ensureActive()
            val status = connection.responseCode
            // Redirects are never followed; a redirect means the endpoint cannot be trusted.
            if (status in 300..399) {
                return@withContext failed(SaveVaultFailureKind.UNTRUSTED_ENDPOINT)
            }
            // Headers are checked for error statuses too, so an error reply without JSON content
            // type or no-store fails here rather than in decodeError.
            validateResponseHeaders(connection)
            // This is -1 when the length is unknown, which passes. readBounded still enforces the
            // cap.
            val declaredLength = connection.contentLengthLong
            if (declaredLength > MAX_RESPONSE_BYTES) {
                invalidResponse()
            }

            val responseStream: InputStream = if (status >= 400) {
                // errorStream can be null when there is no error body. An empty stream stands in
                // so decodeError still runs.
                connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
            } else {
                connection.inputStream
            }
            val responseBody = readBounded(responseStream)
            // Any status other than the expected one, including a different 2xx, is handed to
            // decodeError along with the Retry-After header.
            if (status != successStatus) {
                return@withContext SaveVaultResult.Failure(
                    SaveVaultWireJson.decodeError(
                        status,
                        responseBody,
                        connection.getHeaderField("Retry-After")
                    )
                )
            }

            // If decode throws SaveClientProtocolException its kind is used. Any other exception
            // becomes a retryable TRANSPORT failure.
            val value = decode(responseBody)
            // The decoded response must describe the same resource that was requested.
            if (!bind(value)) {
                invalidResponse()
            }
            SaveVaultResult.Success(value)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (protocol: SaveClientProtocolException) {
            failed(protocol.kind)
        } catch (_: Exception) {
            failed(SaveVaultFailureKind.TRANSPORT, retryable = true)
        } finally {
            // Wrapped so a failing disconnect cannot replace the result or exception already
            // produced.
            runCatching { connection?.disconnect() }
        }
    }

    private fun endpoint(path: String): URI {
        // A path starting with "//" would resolve as a network-path reference to another host, so
        // only single-slash absolute paths are allowed.
        if (!path.startsWith('/') || path.startsWith("//")) {
            throw SaveClientProtocolException(SaveVaultFailureKind.UNTRUSTED_ENDPOINT)
        }
        // CR and LF are already ISO control characters, so this rejects every control character.
        if (path.any { it == '\r' || it == '\n' || Character.isISOControl(it) }) {
            throw SaveClientProtocolException(SaveVaultFailureKind.UNTRUSTED_ENDPOINT)
        }
        // The resolved URI keeps the base scheme, host and explicit port, and any query such as
        // the snapshot paging. User info or a fragment is rejected.
        val resolved = baseUri.resolve(path)
        if (
            !sameOrigin(baseUri, resolved) ||
            resolved.rawUserInfo != null ||
            resolved.fragment != null
        ) {
            throw SaveClientProtocolException(SaveVaultFailureKind.UNTRUSTED_ENDPOINT)
        }
        return resolved
    }

    // The connection must target exactly the resolved endpoint over HTTPS, or plain HTTP to loopback in debug mode.
    private fun requireTrustedConnection(connection: HttpURLConnection, endpoint: URI) {
        // The factory may return a connection for any URL, so its actual URL is compared with the
        // endpoint by origin, raw path and raw query.
        val actual = try {
            connection.url.toURI()
        } catch (_: Throwable) {
            throw SaveClientProtocolException(SaveVaultFailureKind.UNTRUSTED_ENDPOINT)
        }
        if (
            !sameOrigin(endpoint, actual) ||
            endpoint.rawPath != actual.rawPath ||
            endpoint.rawQuery != actual.rawQuery
        ) {
            throw SaveClientProtocolException(SaveVaultFailureKind.UNTRUSTED_ENDPOINT)
        }
        // Both the connection type and the scheme must be HTTPS. Plain HTTP passes only under
        // DEBUG_LOOPBACK_HTTP to a host isLoopback accepts.
        val secure = connection is HttpsURLConnection && endpoint.scheme == "https"
        val debugLoopback =
            networkPolicy == SaveVaultNetworkPolicy.DEBUG_LOOPBACK_HTTP &&
                endpoint.scheme == "http" &&
                isLoopback(endpoint.host)
        if (!secure && !debugLoopback) {
            throw SaveClientProtocolException(SaveVaultFailureKind.UNTRUSTED_ENDPOINT)
        }
    }

    private fun validateResponseHeaders(connection: HttpURLConnection) {
        // Parameters are stripped and case is ignored, so "Application/JSON; charset=utf-8"
        // passes. A missing Content-Type is null and fails.
        val contentType = connection.contentType
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase()
        if (contentType != MEDIA_TYPE_JSON) {
            invalidResponse()
        }
        // A missing Content-Encoding passes. Any value other than identity fails.
        val encoding = connection.contentEncoding?.trim()?.lowercase()
        if (encoding != null && encoding != "identity") {
            invalidResponse()
        }
        // Directives are split on commas, so "private, No-Store" passes. A missing header yields
        // an empty list and fails.
        val directives = connection.getHeaderField(HEADER_CACHE_CONTROL)
            ?.split(',')
            ?.map { it.trim().lowercase() }
            .orEmpty()
        if ("no-store" !in directives) {
            invalidResponse()
        }
    }

    // Closes the input when done and checks for cancellation between reads. The size is checked
    // before each write, so the buffer never exceeds 8,388,608 bytes. For example, 8,388,000 bytes
    // already held plus an 8,192-byte read makes 8,396,192, which fails.
    private suspend fun readBounded(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        input.use { stream ->
            while (true) {
                currentCoroutineContext().ensureActive()
                val count = stream.read(buffer)
                if (count < 0) {
                    break
                }
                if (count == 0) {
                    continue
                }
                if (output.size().toLong() + count > MAX_RESPONSE_BYTES) {
                    invalidResponse()
                }
                output.write(buffer, 0, count)
            }
        }
        return output.toByteArray()
    }

    // Reservations are ordered by ordinal and paired with manifest files in list order. zip stops
    // at the shorter list, and each pair must agree on hash and size.
    private fun reservationsMatchManifest(
        intent: SaveUploadIntent,
        manifest: SaveSnapshotManifestRequest
    ): Boolean {
        return intent.objects.sortedBy { it.ordinal }
            .zip(manifest.files)
            .all { (reservation, file) ->
                reservation.expectedSha256 == file.sha256 &&
                    reservation.expectedSizeBytes == file.sizeBytes
            }
    }

    private fun uploadGrantMatchesIntent(
        credentials: SaveUploadCredentials,
        intent: SaveUploadIntent
    ): Boolean {
        // associateBy keeps the last reservation for a repeated id.
        val reservations = intent.objects.associateBy { it.reservationId }
        val grantedIds = credentials.allowedObjects.map { it.reservationId }.toSet()
        // The granted ids must equal the reserved ids as sets, which is why getValue below cannot
        // miss.
        if (grantedIds != reservations.keys) {
            return false
        }
        // Each grant's byte limit must equal the reserved size exactly, and its hash must equal
        // the reserved hash.
        return credentials.allowedObjects.all { grant ->
            val reservation = reservations.getValue(grant.reservationId)
            grant.maximumBytes == reservation.expectedSizeBytes &&
                grant.expectedSha256 == reservation.expectedSha256
        }
    }

    private fun sameIntentIdentity(
        actual: SaveUploadIntent,
        expected: SaveUploadIntent
    ): Boolean {
        // State and expiry are deliberately excluded. objects uses list equality, so order and
        // every element field must match.
        return actual.intentId == expected.intentId &&
            actual.vaultId == expected.vaultId &&
            actual.reservedSnapshotId == expected.reservedSnapshotId &&
            actual.branchName == expected.branchName &&
            actual.expectedHeadRevision == expected.expectedHeadRevision &&
            actual.parentSnapshotId == expected.parentSnapshotId &&
            actual.manifestSha256 == expected.manifestSha256 &&
            actual.totalBytes == expected.totalBytes &&
            actual.fileCount == expected.fileCount &&
            actual.objects == expected.objects
    }

    // Defaults to non-retryable. Only transport failures pass true.
    private fun <T : Any> failed(
        kind: SaveVaultFailureKind,
        retryable: Boolean = false
    ): SaveVaultResult<T> = SaveVaultResult.Failure(
        SaveVaultFailure(kind = kind, retryable = retryable)
    )

    public companion object {
        private const val HEADER_ACCEPT = "Accept"
        private const val HEADER_ACCEPT_ENCODING = "Accept-Encoding"
        private const val HEADER_AUTHORIZATION = "Authorization"
        private const val HEADER_CACHE_CONTROL = "Cache-Control"
        private const val HEADER_CONTENT_TYPE = "Content-Type"
        private const val HEADER_IDEMPOTENCY_KEY = "Idempotency-Key"
        private const val HEADER_PRAGMA = "Pragma"
        // These are ten and twenty seconds, applied to every connection.
        private const val CONNECT_TIMEOUT_MILLIS = 10_000
        private const val READ_TIMEOUT_MILLIS = 20_000
        // This equals 8,388,608 bytes and bounds request bodies, declared response lengths and
        // bytes actually read.
        private const val MAX_RESPONSE_BYTES = 8L * 1024L * 1024L
        private const val MEDIA_TYPE_JSON = "application/json"
        private const val MEDIA_TYPE_JSON_UTF8 = "application/json; charset=UTF-8"
        // finalizeUploadIntent accepts a result only in one of these states.
        private val TERMINAL_UPLOAD_STATES = setOf(
            SaveUploadIntentState.READY,
            SaveUploadIntentState.READY_CONFLICT,
            SaveUploadIntentState.QUARANTINED
        )
        private val CANCELLATION_UPLOAD_STATES = setOf(
            SaveUploadIntentState.CANCELLED,
            SaveUploadIntentState.EXPIRED
        )

        // Trims and parses the value, lowercases the scheme and host, and rebuilds a bare origin
        // with path "/". HTTPS is always allowed. HTTP is allowed only under DEBUG_LOOPBACK_HTTP
        // to a loopback host. Any user info, query, fragment or non-root path throws
        // IllegalArgumentException.
        public fun validateBaseUri(value: String, policy: SaveVaultNetworkPolicy): URI {
            val parsed = try {
                URI(value.trim())
            } catch (_: Throwable) {
                throw IllegalArgumentException("Invalid SaveVault origin")
            }
            val scheme = parsed.scheme?.lowercase()
            val host = parsed.host?.lowercase()
            val secure = scheme == "https"
            val debugLoopback =
                policy == SaveVaultNetworkPolicy.DEBUG_LOOPBACK_HTTP &&
                    scheme == "http" &&
                    isLoopback(host)
            require(secure || debugLoopback) { "SaveVault requires HTTPS" }
            require(
                host != null &&
                    parsed.rawUserInfo == null &&
                    parsed.rawQuery == null &&
                    parsed.rawFragment == null &&
                    (parsed.rawPath.isNullOrEmpty() || parsed.rawPath == "/")
            ) { "Invalid SaveVault origin" }
            if (secure) {
                // HTTPS may only use the default port, written as 443 or left out.
                require(parsed.port == 443 || parsed.port == -1) { "Invalid SaveVault HTTPS port" }
            } else {
                require(parsed.port == -1 || parsed.port in 1..65535) {
                    "Invalid SaveVault debug port"
                }
            }
            // Omitted ports become explicit 443 or 80, so sameOrigin compares resolved and actual
            // URIs by number rather than against -1.
            val defaultPort = if (secure) 443 else 80
            return URI(scheme, null, host, parsed.port.takeIf { it >= 0 } ?: defaultPort, "/", null, null)
        }

        // Scheme and host compare without case, but ports must be identical integers, so -1 and
        // 443 differ.
        private fun sameOrigin(first: URI, second: URI): Boolean {
            return first.scheme.equals(second.scheme, ignoreCase = true) &&
                first.host.equals(second.host, ignoreCase = true) &&
                first.port == second.port
        }

        private fun validBearer(value: String?): Boolean {
            return value != null &&
                value.length in 32..2048 &&
                value.none(Char::isISOControl)
        }

        // Exact string match, which is why hosts are lowercased before they reach here. IPv6 must
        // appear in bracketed form.
        private fun isLoopback(host: String?): Boolean {
            return host == "localhost" ||
                host == "127.0.0.1" ||
                host == "[::1]" ||
                host == "10.0.2.2"
        }
    }
}
