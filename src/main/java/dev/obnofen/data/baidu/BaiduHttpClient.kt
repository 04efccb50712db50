/*
 * Sends Baidu cloud API, slice-upload and ranged-download requests through an injected transport,
 * checking request URIs, tokens and responses before any data is returned. BaiduHttpClient appends
 * the access token to each request URI and maps failures to BaiduProviderException codes. It
 * returns JSON only after the status, size and errno checks pass. A ranged download is planned by
 * rangePlan and opened by openRange, either from a cached per-archive endpoint or by following up
 * to two redirect hops. It is then read whole by readRange or in chunks by readStreamingRange.
 * Afterwards the final redirect endpoint is remembered, or a failed cached endpoint is
 * invalidated.
 */
package dev.obnofen.data.baidu

import com.google.gson.JsonObject
import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Runs a suspending block and normalizes its failures. Cancellation is rethrown as a new
 * CancellationException with a fixed message, a BaiduProviderException passes through unchanged,
 * and any other Exception becomes a TRANSPORT_FAILED provider exception.
 */
internal suspend fun <T> safelyStreaming(block: suspend () -> T): T = try {
    block()
} catch (cancelled: CancellationException) {
    throw CancellationException("Baidu operation cancelled")
} catch (safe: BaiduProviderException) {
    throw safe
} catch (error: Exception) {
    throw BaiduProviderException(BaiduFailureCode.TRANSPORT_FAILED, true)
}

/**
 * Looks up a header name case-insensitively and returns null when it is absent. It fails with
 * MALFORMED_RESPONSE when the map holds the name under two spellings, such as both "Location" and
 * "location", so a caller never has to pick one of two conflicting values.
 */
internal fun BaiduHttpResponse.header(name: String): String? {
    val matches = headers.filterKeys { it.equals(name, ignoreCase = true) }
    if (matches.size > 1) fail(BaiduFailureCode.MALFORMED_RESPONSE)
    return matches.values.singleOrNull()
}

/**
 * Only these redirect statuses are followed by openRangeHop; any other 3xx, such as 301, reaches
 * checkDownloadStatus and is rejected.
 */
private val FOLLOWABLE_DOWNLOAD_REDIRECTS = setOf(302, 303, 307, 308)

/**
 * api accepts a URI only when it equals one of these strings exactly, so query parameters must
 * come through the query map and not inside the string.
 */
private val ENDPOINTS = setOf(
    "https://pan.baidu.com/rest/2.0/xpan/file",
    "https://pan.baidu.com/rest/2.0/xpan/multimedia",
    "https://pan.baidu.com/api/quota",
)

/**
 * Exact key set of a successful slice response; uploadSlice compares with equality, so an extra or
 * missing key makes the response malformed.
 */
private val SLICE_SUCCESS_FIELDS = setOf("md5", "request_id")
/**
 * Keys permitted in a slice error that reports errno; rejectSliceError requires the response's
 * keys to be a subset of this set.
 */
private val SLICE_ERRNO_FIELDS = setOf("errno", "errmsg", "request_id")
/**
 * Keys permitted when a slice error reports error_code instead of errno.
 */
private val SLICE_ERROR_CODE_FIELDS = setOf("error_code", "error_msg", "request_id")
/**
 * Lowercase dotted host of 1 to 253 characters, with at least two labels and no leading hyphen;
 * used only to decide whether a redirect host may be recorded in an observation.
 */
private val SAFE_OBSERVED_HOST = Regex("(?=.{1,253}$)(?!-)[a-z0-9-]+(?:\\.[a-z0-9-]+)+")
/**
 * Hosts made only of digits and dots are kept out of observations even though they match the host
 * pattern above.
 */
private val IPV4_LIKE_HOST = Regex("[0-9.]+")

/**
 * Holds the policy, transport, token provider and clock; the only state it keeps between calls is
 * the archive range endpoint cache created below.
 */
internal class BaiduHttpClient(
    private val policy: BaiduApplicationPolicy,
    private val transport: BaiduHttpTransport,
    private val tokens: BaiduTokenProvider,
    private val clockMillis: () -> Long,
) {
    // Path policy built from the same application policy; it validates application paths, download
    // links, redirect targets and located upload bases.
    internal val paths = BaiduPathPolicy(policy)
    // Cache of resolved download endpoints keyed by archive identity, link and lease. Entries are
    // written through remember and getOrResolve and removed through invalidate.
    private val archiveRangeEndpoints = BaiduArchiveRangeEndpointCache(clockMillis)
    // True only when the application is approved and the broker is configured; requireEnabled
    // fails with CAPABILITY_DISABLED otherwise, and the request entry points call it first.
    val enabled: Boolean get() = policy.applicationApproved && policy.brokerConfigured
    // Prechecked path deletion also requires the general enabled state.
    val precheckedPathDeleteEnabled: Boolean get() =
        enabled && policy.allowPrecheckedPathDelete
    fun requireEnabled() { if (!enabled) fail(BaiduFailureCode.CAPABILITY_DISABLED) }

    // Wraps a token lease only after the token it yields passes requireValidToken, so an expired
    // or blank token fails with AUTHORIZATION_REQUIRED here rather than at request time.
    fun credentialLease(lease: BaiduAccessTokenLease): BaiduCredentialLease {
        requireEnabled()
        return BaiduCredentialLease(lease, requireValidToken(lease.tokenForCredential()))
    }

    // Calls one of the fixed JSON endpoints with the token appended and returns the parsed object
    // when errno is 0; a body other than Empty switches the method from GET to POST. When
    // allowRemoteCommitTransportFailure is set, failures are reported as REMOTE_STATE_UNCERTAIN
    // with remoteMutationMayHaveOccurred set, since the server may already have applied the
    // change.
    fun api(operation: String, uri: String, query: Map<String, String>, body: BaiduRequestBody = BaiduRequestBody.Empty, credential: BaiduCredentialLease? = null, allowRemoteCommitTransportFailure: Boolean = false): JsonObject {
        requireEnabled()
        if (uri !in ENDPOINTS) fail(BaiduFailureCode.UNTRUSTED_HOST)
        val base = URI(uri)
        val requestUri = authenticatedUri(base, query, credential)
        var dispatched = true
        return try {
            execute(BaiduHttpRequest(operation, if (body == BaiduRequestBody.Empty) "GET" else "POST", requestUri, headers = emptyMap(), body = body)).use { response ->
                checkStatus(response)
                // The body is capped at 1 MiB (1_048_576 bytes); a longer body fails with
                // MALFORMED_RESPONSE before parsing.
                val json = parseJson(response.body.readBounded(1_048_576))
                // errno must be present as an integer; a missing field fails inside number().
                val errno = json.number("errno")
                // errno must fit in Int so it can be stored as apiErrno; a value such as
                // 3000000000 is rejected as malformed.
                if (errno !in Int.MIN_VALUE..Int.MAX_VALUE) fail(BaiduFailureCode.MALFORMED_RESPONSE)
                if (errno != 0L) throw BaiduProviderException(BaiduFailureCode.API_ERROR, apiErrno = errno.toInt())
                json
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown as a new exception with a fixed message instead of the
            // original one.
            throw CancellationException("Baidu operation cancelled")
        } catch (error: BaiduProviderException) {
            // With the flag set, a provider error not already marked as a possible mutation is
            // rewrapped as REMOTE_STATE_UNCERTAIN, keeping its HTTP status and errno. This
            // includes API_ERROR and HTTP_ERROR raised inside the try. Without the flag, the error
            // is rethrown unchanged.
            throw if (allowRemoteCommitTransportFailure && dispatched && !error.remoteMutationMayHaveOccurred) {
                BaiduProviderException(
                    BaiduFailureCode.REMOTE_STATE_UNCERTAIN,
                    httpStatus = error.httpStatus,
                    apiErrno = error.apiErrno,
                    remoteMutationMayHaveOccurred = true,
                )
            } else error
        } catch (_: Exception) {
            // An unexpected exception becomes a non-retryable REMOTE_STATE_UNCERTAIN when the flag
            // is set, and a retryable TRANSPORT_FAILED otherwise.
            val code = if (allowRemoteCommitTransportFailure && dispatched) BaiduFailureCode.REMOTE_STATE_UNCERTAIN else BaiduFailureCode.TRANSPORT_FAILED
            throw BaiduProviderException(code, retryable = !allowRemoteCommitTransportFailure, remoteMutationMayHaveOccurred = allowRemoteCommitTransportFailure && dispatched)
        }
    }

    // Posts one multipart slice to a located upload server's superfile2 path. It returns the
    // response only when the response holds exactly md5 and request_id; error-shaped responses
    // become API_ERROR through rejectSliceError.
    fun uploadSlice(endpoint: BaiduLocatedUploadEndpoint, query: Map<String, String>, body: BaiduRequestBody.Multipart, credential: BaiduCredentialLease?): JsonObject {
        requireEnabled()
        // A located endpoint past its expiry fails with METADATA_REQUIRED, so the caller has to
        // call locateUpload again.
        if (!endpoint.usableAt(clockMillis())) fail(BaiduFailureCode.METADATA_REQUIRED)
        // Resolving an absolute path replaces any path on the base and keeps only its scheme and
        // authority.
        val uri = authenticatedUri(endpoint.baseUri.resolve("/rest/2.0/pcs/superfile2"), query, credential)
        return try {
            execute(
                BaiduHttpRequest(
                    "slice",
                    "POST",
                    uri,
                    headers = emptyMap(),
                    body = body,
                    locatedUploadAuthority = endpoint.authority,
                ),
            ).use { response ->
                checkStatus(response)
                val json = parseJson(response.body.readBounded(1_048_576))
                // Error shapes are checked first, so a well-formed error yields API_ERROR rather
                // than the generic key-set mismatch below.
                rejectSliceError(json)
                if (json.keySet() != SLICE_SUCCESS_FIELDS) fail(BaiduFailureCode.MALFORMED_RESPONSE)
                // Reading md5 as text checks that it is a JSON string; the value itself is
                // discarded.
                json.text("md5")
                // request_id must be a positive integer no larger than the unsigned 64-bit
                // maximum.
                json.requirePositiveUint64("request_id")
                json
            }
        } catch (error: CancellationException) {
            throw CancellationException("Baidu operation cancelled")
        } catch (error: BaiduProviderException) {
            throw error
        } catch (_: Exception) {
            throw BaiduProviderException(BaiduFailureCode.TRANSPORT_FAILED, retryable = true)
        }
    }

    // Asks the locate-upload service which servers may take the slices for an upload id. It
    // returns the first acceptable server together with an expiry time and the server's host as
    // authority.
    fun locateUpload(
        applicationPath: String,
        uploadId: String,
        credential: BaiduCredentialLease?,
    ): BaiduLocatedUploadEndpoint {
        requireEnabled()
        paths.requireApplicationPath(applicationPath)
        // The upload id must be non-blank, at most 1024 characters long and free of control
        // characters.
        if (
            uploadId.isBlank() ||
            uploadId.length > 1_024 ||
            uploadId.any(Char::isISOControl)
        ) {
            fail(BaiduFailureCode.INVALID_ARGUMENT)
        }
        val uri = authenticatedUri(
            URI("https://d.pcs.baidu.com/rest/2.0/pcs/file"),
            mapOf(
                "method" to "locateupload",
                "appid" to "YOUR_BAIDU_APP_ID",
                "path" to applicationPath,
                "uploadid" to uploadId,
                "upload_version" to "2.0",
            ),
            credential,
        )
        return try {
            execute(BaiduHttpRequest("locate-upload", "GET", uri, headers = emptyMap()))
                .use { response ->
                    checkStatus(response)
                    val json = parseJson(response.body.readBounded(
                        1_048_576,
                    ))
                    // This response reports failure through error_code rather than errno. The
                    // field must be present and fit in Int, and any nonzero value becomes
                    // API_ERROR.
                    val errorCode = json.number("error_code")
                    if (errorCode !in Int.MIN_VALUE..Int.MAX_VALUE) {
                        fail(BaiduFailureCode.MALFORMED_RESPONSE)
                    }
                    if (errorCode != 0L) {
                        throw BaiduProviderException(
                            BaiduFailureCode.API_ERROR,
                            apiErrno = errorCode.toInt(),
                        )
                    }
                    // expire is a positive number of seconds; it is capped below before use.
                    val expire = json.number("expire")
                    if (expire <= 0L) fail(BaiduFailureCode.MALFORMED_RESPONSE)
                    val servers = json["servers"]
                    if (servers == null || !servers.isJsonArray) {
                        fail(BaiduFailureCode.MALFORMED_RESPONSE)
                    }
                    // The servers array must hold 1 to 32 entries. Entries that are not objects,
                    // lack a string "server", or fail requireLocatedUploadBase are skipped.
                    if (servers.asJsonArray.size() !in 1..32) {
                        fail(BaiduFailureCode.MALFORMED_RESPONSE)
                    }
                    // The first server that parses and passes the upload host policy wins.
                    val baseUri = servers.asJsonArray.asSequence()
                        .mapNotNull { element ->
                            if (!element.isJsonObject) return@mapNotNull null
                            runCatching {
                                element.asJsonObject.text("server")
                            }.getOrNull()
                        }
                        .mapNotNull { value -> runCatching { paths.requireLocatedUploadBase(value) }.getOrNull() }
                        .firstOrNull()
                        ?: fail(BaiduFailureCode.UNTRUSTED_HOST)
                    // The lifetime is capped at one hour. expire 7200 gives ttlSeconds 3600 and
                    // expiresAt = now + 3_600_000 ms, while expire 60 gives now + 60_000.
                    val ttlSeconds = minOf(expire, 3_600L)
                    // Overflow in the multiply or the add is reported as MALFORMED_RESPONSE
                    // instead of wrapping around.
                    val expiresAt = try {
                        Math.addExact(
                            clockMillis(),
                            Math.multiplyExact(ttlSeconds, 1_000L),
                        )
                    } catch (_: ArithmeticException) {
                        fail(BaiduFailureCode.MALFORMED_RESPONSE)
                    }
                    // The authority records the chosen server's host; uploadSlice passes it along
                    // with each slice request.
                    BaiduLocatedUploadEndpoint(
                        baseUri = baseUri,
                        expiresAtEpochMillis = expiresAt,
                        authority = BaiduLocatedUploadAuthority(baseUri.host),
                    )
                }
        } catch (error: CancellationException) {
            throw CancellationException("Baidu operation cancelled")
        } catch (error: BaiduProviderException) {
            throw error
        } catch (_: Exception) {
            throw BaiduProviderException(
                BaiduFailureCode.TRANSPORT_FAILED,
                retryable = true,
            )
        }
    }

    // Downloads one byte range of at most 4 MiB into memory. It plans the request, opens it from a
    // cached endpoint or through redirects, and reads exactly length bytes. It then remembers the
    // final redirect endpoint; on a read failure, the cached endpoint it used, if any, is
    // invalidated.
    fun range(link: String, offset: Long, length: Int, total: Long, credential: BaiduCredentialLease?, archiveIdentity: BaiduArchiveRangeIdentity?): ByteArray {
        return try {
            val plan = rangePlan(
                link = link,
                offset = offset,
                length = length,
                total = total,
                credential = credential,
                archiveIdentity = archiveIdentity,
                maximumBytes = 4_194_304,
            )
            val opened = openRange(plan)
            try {
                opened.response.use { response ->
                    readRange(response, offset, plan.end, total, length)
                }
            } catch (error: Throwable) {
                // Only an endpoint that came from the cache is invalidated here; a freshly
                // resolved one was never stored.
                invalidateOpenedCache(plan, opened)
                throw error
            }.also { bytes ->
                rememberRangeEndpoint(plan, opened.finalRedirectUri)
                return bytes
            }
        } catch (error: CancellationException) {
            throw CancellationException("Baidu operation cancelled")
        } catch (error: BaiduProviderException) {
            throw error
        } catch (_: Exception) {
            throw BaiduProviderException(BaiduFailureCode.TRANSPORT_FAILED, retryable = true)
        }
    }

    // Streaming variant that allows up to 16 MiB per call and runs on the IO dispatcher. Bytes go
    // to onChunk as they arrive, and the count written is returned. It warms the archive endpoint
    // cache first, so openRange can find a cached endpoint.
    suspend fun rangeStreaming(link: String, offset: Long, length: Int, total: Long, credential: BaiduCredentialLease?, archiveIdentity: BaiduArchiveRangeIdentity?, onChunk: suspend (Long, ByteArray, Int) -> Unit): Long = withContext(Dispatchers.IO) {
        safelyStreaming {
            val plan = rangePlan(link, offset, length, total, credential, archiveIdentity, 16_777_216)
            warmRangeEndpoint(plan)
            val opened = openRange(plan)
            val written = try {
                readStreamingRange(opened.response, length, onChunk)
            } catch (error: Throwable) {
                // On a read failure the response is still closed. If closing also fails, that
                // close failure is thrown instead of the read error, and the cached endpoint is
                // invalidated either way.
                var closeFailure: Throwable? = null
                try {
                    opened.response.close()
                } catch (error: Throwable) {
                    closeFailure = error
                }
                invalidateOpenedCache(plan, opened)
                throw closeFailure ?: error
            }
            // The response is closed outside use so that a close failure after a complete read
            // still invalidates the cached endpoint and skips remembering it.
            try {
                opened.response.close()
            } catch (error: Throwable) {
                invalidateOpenedCache(plan, opened)
                throw error
            }
            rememberRangeEndpoint(plan, opened.finalRedirectUri)
            written
        }
    }

    // Acts only when the plan has both an archive identity and a source lease. The lambda passed
    // to getOrResolve probes byte 0 of the link and returns the endpoint to associate with that
    // identity, link and lease.
    internal suspend fun warmRangeEndpoint(plan: RangePlan) {
        val identity = plan.identity ?: return
        val lease = plan.lease ?: return
        archiveRangeEndpoints.getOrResolve(identity, plan.link, lease) {
            coroutineContext.ensureActive()
            // Probe with a single byte to learn the final redirect endpoint.
            val sampled = plan.copy(
                offset = 0,
                end = 0,
                length = 1,
                headers = plan.headers + ("Range" to "bytes=0-0"),
            )
            val response = openRangeHop(
                sampled.requestUri,
                sampled.token,
                sampled,
                redirectsFollowed = 0,
                visited = mutableSetOf(downloadRedirectIdentity(sampled.sourceUri)),
                redirectAuthority = null,
            )
            response.response.use { readRange(it, 0, 0, sampled.total, 1) }
            coroutineContext.ensureActive()
            // When no redirect was followed, the source download URI itself is the endpoint.
            response.finalRedirectUri ?: sampled.sourceUri
        }
    }

    // Validates the range and builds the request plan; the range must lie inside the file. Offset
    // 100, length 50, total 1000 gives end 149 and Range "bytes=100-149". Offset 960 with length
    // 50 fails because 960 > 1000 - 50.
    internal fun rangePlan(
        link: String,
        offset: Long,
        length: Int,
        total: Long,
        credential: BaiduCredentialLease?,
        archiveIdentity: BaiduArchiveRangeIdentity?,
        maximumBytes: Int,
    ): RangePlan {
        requireEnabled()
        if (offset < 0 || length !in 1..maximumBytes || offset > total - length) {
            fail(BaiduFailureCode.INVALID_ARGUMENT)
        }
        val safeUri = paths.requireDownloadUri(link)
        // A credential's token is preferred over the provider's current token; either way it must
        // pass requireValidToken.
        val token = requireValidToken(credential?.token ?: tokens.currentToken())
        // For archive ranges, the credential's account id must equal the archive identity's, or
        // the call fails with ACCOUNT_MISMATCH.
        if (
            archiveIdentity != null &&
            credential?.accountOpaqueId != archiveIdentity.accountOpaqueId
        ) fail(BaiduFailureCode.ACCOUNT_MISMATCH)
        val end = offset + length - 1
        // Accept-Encoding identity keeps the body byte-for-byte; requireRangeHeaders relies on
        // this when comparing Content-Length to length.
        return RangePlan(
            link = link,
            sourceUri = safeUri,
            requestUri = authenticatedUri(safeUri, emptyMap(), token),
            token = token,
            lease = credential?.sourceLease,
            identity = archiveIdentity,
            offset = offset,
            end = end,
            total = total,
            length = length,
            headers = mapOf(
                "User-Agent" to "pan.baidu.com",
                "Range" to "bytes=$offset-$end",
                "Accept-Encoding" to "identity",
            ),
        )
    }

    // Opens the planned range, preferring a cached endpoint for archive ranges. A cached endpoint
    // that redirects, or that answers 401 or 403, is invalidated, and the range is resolved again
    // from the source link. Any other failure also invalidates the endpoint and is rethrown.
    internal fun openRange(plan: RangePlan): OpenedRange {
        val cached = if (plan.identity != null && plan.lease != null) {
            archiveRangeEndpoints.get(plan.identity, plan.link, plan.lease)
        } else null
        if (cached != null) {
            try {
                // The cached URI is checked against the redirect policy again before each use.
                val safeCachedEndpoint = paths.requireDownloadRedirectUri(cached.toASCIIString())
                return openCachedRange(
                    authenticatedUri(safeCachedEndpoint, emptyMap(), plan.token),
                    safeCachedEndpoint,
                    plan,
                )
            } catch (_: CachedEndpointChanged) {
                archiveRangeEndpoints.invalidate(plan.identity!!, plan.link, plan.lease!!, cached)
            } catch (error: BaiduProviderException) {
                archiveRangeEndpoints.invalidate(plan.identity!!, plan.link, plan.lease!!, cached)
                // An expired or refused cached endpoint falls back to a fresh resolution.
                if (
                    error.code != BaiduFailureCode.HTTP_ERROR ||
                    error.httpStatus !in setOf(401, 403)
                ) throw error
            } catch (error: Exception) {
                archiveRangeEndpoints.invalidate(plan.identity!!, plan.link, plan.lease!!, cached)
                throw error
            }
        }
        // Fresh resolution starts at hop 0 with the source URI already marked as visited, so a
        // redirect back to it counts as a loop.
        return openRangeHop(
            plan.requestUri,
            plan.token,
            plan,
            redirectsFollowed = 0,
            visited = mutableSetOf(downloadRedirectIdentity(plan.sourceUri)),
            redirectAuthority = null,
        )
    }

    // Requests the range directly from a cached endpoint; any 3xx means the endpoint moved and
    // throws CachedEndpointChanged. The returned OpenedRange carries the endpoint as its cached
    // endpoint and no final redirect URI.
    private fun openCachedRange(
        requestUri: URI,
        endpoint: URI,
        plan: RangePlan,
    ): OpenedRange {
        val response = execute(BaiduHttpRequest(
            "range-cached",
            "GET",
            requestUri,
            headers = plan.headers,
            cachedDownloadAuthority = BaiduCachedDownloadAuthority(endpoint.host),
        ))
        try {
            if (response.status in 300..399) throw CachedEndpointChanged()
            checkDownloadStatus(requestUri, response)
            requireRangeHeaders(response, plan.offset, plan.end, plan.total, plan.length)
            return OpenedRange(response, null, endpoint)
        } catch (error: Throwable) {
            // The response is closed on any failure here, because the caller never receives it.
            response.close()
            throw error
        }
    }

    // Stores only endpoints learned by following a redirect for an archive range. Opens that used
    // the cache or had no redirect leave finalRedirectUri null, so nothing is stored for them.
    internal fun rememberRangeEndpoint(plan: RangePlan, finalRedirectUri: URI?) {
        if (plan.identity != null && plan.lease != null && finalRedirectUri != null) {
            archiveRangeEndpoints.remember(
                plan.identity,
                plan.link,
                plan.lease,
                finalRedirectUri,
            )
        }
    }

    // Drops the cached endpoint only when this open actually used one.
    internal fun invalidateOpenedCache(plan: RangePlan, opened: OpenedRange) {
        if (
            plan.identity != null &&
            plan.lease != null &&
            opened.cachedEndpoint != null
        ) {
            archiveRangeEndpoints.invalidate(
                plan.identity,
                plan.link,
                plan.lease,
                opened.cachedEndpoint,
            )
        }
    }

    // Builds the authenticated URI for a download link after the path policy has accepted it.
    internal fun authenticatedDownloadUri(link: String, credential: BaiduCredentialLease?): URI {
        requireEnabled()
        val safeUri = paths.requireDownloadUri(link)
        val token = credential?.token ?: requireValidToken(tokens.currentToken())
        return authenticatedUri(safeUri, emptyMap(), token)
    }

    /** Authenticates a redirect only after it passes the download redirect policy. */
    internal fun authenticatedDownloadRedirectUri(
        value: String,
        credential: BaiduCredentialLease?,
    ): URI {
        val redirectUri = paths.requireDownloadRedirectUri(value)
        // A redirect that already carries an access_token parameter, or any percent-encoded key,
        // is refused, so the token never appears twice.
        if (hasAmbiguousAccessTokenQuery(redirectUri)) fail(BaiduFailureCode.UNTRUSTED_HOST)
        val token = credential?.token ?: tokens.currentToken()
        return authenticatedUri(redirectUri, emptyMap(), requireValidToken(token))
    }

    fun nowMillis(): Long = clockMillis()

    // Uses the credential's token as given, or else the provider's current token after
    // requireValidToken.
    private fun authenticatedUri(base: URI, query: Map<String, String>, credential: BaiduCredentialLease?): URI =
        authenticatedUri(base, query, credential?.token ?: requireValidToken(tokens.currentToken()))

    // Reads exactly length bytes in chunks of at most 256 KiB and hands each chunk to onChunk with
    // its offset within the range. For length 614400 the chunks are 262144 bytes at 0, 262144 at
    // 262144 and 90112 at 524288. The buffer is reused, so onChunk must finish with the bytes
    // before it returns.
    internal suspend fun readStreamingRange(
        response: BaiduHttpResponse,
        length: Int,
        onChunk: suspend (Long, ByteArray, Int) -> Unit,
    ): Long {
        val buffer = ByteArray(256 * 1024)
        val readContext = coroutineContext
        var written = 0L
        while (written < length) {
            val need = minOf(buffer.size.toLong(), length - written).toInt()
            var filled = 0
            while (filled < need) {
                // Cancellation is checked before every read, so a cancelled coroutine stops
                // between reads.
                readContext.ensureActive()
                val read = response.body.read(buffer, filled, need - filled)
                if (read < 0) fail(BaiduFailureCode.RANGE_MISMATCH)
                // A zero-length read is followed by a single-byte read, which blocks until a byte
                // or end of stream arrives, so the loop always makes progress.
                if (read == 0) {
                    val single = response.body.read()
                    if (single < 0) fail(BaiduFailureCode.RANGE_MISMATCH)
                    buffer[filled] = single.toByte()
                    filled += 1
                } else filled += read
            }
            readContext.ensureActive()
            onChunk(written, buffer, filled)
            written += filled.toLong()
        }
        readContext.ensureActive()
        // Any byte after the expected length means the server sent more than the range, so the
        // response is rejected as malformed.
        if (response.body.read() != -1) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        return written
    }

    private fun authenticatedUri(base: URI, query: Map<String, String>, token: BaiduAccessToken): URI {
        try {
            if (hasAmbiguousAccessTokenQuery(base)) fail(BaiduFailureCode.UNTRUSTED_HOST)
            val values = buildMap {
                putAll(query)
                put("access_token", token.value())
            }
            val encodedQuery = values.entries.joinToString("&") { (key, value) ->
                "${encode(key)}=${encode(value)}"
            }
            // toASCIIString keeps the base's existing percent-encoding as it is.
            val qualified = base.toASCIIString() + if (base.rawQuery == null) "?$encodedQuery" else "&$encodedQuery"
            return URI(qualified)
        } catch (error: CancellationException) {
            throw CancellationException("Baidu operation cancelled")
        } catch (error: BaiduProviderException) {
            throw error
        } catch (_: Exception) {
            throw BaiduProviderException(BaiduFailureCode.TRANSPORT_FAILED, retryable = true)
        }
    }

    // An encoded key such as %61ccess_token is rejected as well, so no second form of the token
    // parameter can pass.
    private fun hasAmbiguousAccessTokenQuery(uri: URI): Boolean =
        uri.rawQuery?.split('&')?.any { parameter ->
            val key = parameter.substringBefore('=')
            // Keys are compared case-insensitively, so ACCESS_TOKEN=x is caught as well. A
            // parameter without = is treated entirely as a key.
            key.equals("access_token", ignoreCase = true) || key.contains('%')
        } == true

    // A token is valid only while expiresAtEpochMillis is after now, and only if its value is
    // non-blank, at most 8192 characters and free of control characters. A null or invalid token
    // fails with AUTHORIZATION_REQUIRED.
    private fun requireValidToken(token: BaiduAccessToken?): BaiduAccessToken {
        if (token == null) fail(BaiduFailureCode.AUTHORIZATION_REQUIRED)
        val invalid = token.expiresAtEpochMillis <= clockMillis() ||
            token.value().isBlank() ||
            token.value().length > 8_192 ||
            token.value().any { it.isISOControl() }
        if (invalid) fail(BaiduFailureCode.AUTHORIZATION_REQUIRED)
        return token
    }

    private fun execute(request: BaiduHttpRequest): BaiduHttpResponse = transport.execute(request)

    // Any redirect is rejected before the status check, whether the transport followed it
    // (redirected) or returned it as a 3xx. Other non-2xx statuses become HTTP_ERROR, retryable
    // only for 429 and 5xx: 503 is retryable, 404 is not.
    private fun checkStatus(response: BaiduHttpResponse) {
        if (response.redirected || response.status in 300..399) {
            fail(BaiduFailureCode.REDIRECT_REJECTED)
        }
        if (response.status !in 200..299) {
            throw BaiduProviderException(
                BaiduFailureCode.HTTP_ERROR,
                retryable = response.status == 429 || response.status >= 500,
                httpStatus = response.status,
            )
        }
    }

    // Like checkStatus, except that a redirect failure also carries an observation of the status
    // and target host.
    private fun checkDownloadStatus(
        requestUri: URI,
        response: BaiduHttpResponse,
    ) {
        if (response.redirected || response.status in 300..399) {
            throw downloadRedirectFailure(requestUri, response)
        }
        checkStatus(response)
    }

    private fun downloadRedirectFailure(
        requestUri: URI,
        response: BaiduHttpResponse,
    ): BaiduProviderException {
        return BaiduProviderException(
            code = BaiduFailureCode.REDIRECT_REJECTED,
            httpStatus = response.status,
            redirectObservation = redirectObservation(requestUri, response),
        )
    }

    // Sends one range request and, on a followable redirect, calls itself for the target. Hop 0 is
    // the source and hops 1 and 2 are redirects; a redirect received at hop 2 fails. A missing or
    // refused Location, or a target already in visited, fails as well.
    internal fun openRangeHop(
        requestUri: URI,
        token: BaiduAccessToken,
        plan: RangePlan,
        redirectsFollowed: Int,
        visited: MutableSet<DownloadRedirectIdentity>,
        redirectAuthority: BaiduDownloadRedirectAuthority?,
    ): OpenedRange {
        // The operation label tells hops apart: "range", then "range-redirect", then
        // "range-redirect-2".
        val operation = when (redirectsFollowed) {
            0 -> "range"
            1 -> "range-redirect"
            else -> "range-redirect-$redirectsFollowed"
        }
        val response = execute(BaiduHttpRequest(
            operation,
            "GET",
            requestUri,
            headers = plan.headers,
            downloadRedirectAuthority = redirectAuthority,
        ))
        if (response.status in FOLLOWABLE_DOWNLOAD_REDIRECTS) {
            val target = try {
                // At most two redirect hops are followed.
                if (redirectsFollowed >= 2) throw downloadRedirectFailure(requestUri, response)
                val reviewed = reviewedRedirectTarget(requestUri, response)
                    ?: throw downloadRedirectFailure(requestUri, response)
                if (!visited.add(downloadRedirectIdentity(reviewed.uri))) {
                    throw downloadRedirectFailure(requestUri, response)
                }
                reviewed
            } finally {
                // The redirect response is closed before the next hop opens, whether or not its
                // target was accepted.
                response.close()
            }
            // The token is appended again for each hop. An inner hop's own final URI takes
            // precedence over this target, so the last redirect followed is the one recorded.
            return openRangeHop(
                requestUri = authenticatedUri(target.uri, emptyMap(), token),
                token = token,
                plan = plan,
                redirectsFollowed = redirectsFollowed + 1,
                visited = visited,
                redirectAuthority = target.authority,
            ).let { inner ->
                inner.copy(finalRedirectUri = inner.finalRedirectUri ?: target.uri)
            }
        }
        // A response that is not a redirect must be a 206 with matching range headers; otherwise
        // it is closed and the error rethrown.
        try {
            checkDownloadStatus(requestUri, response)
            requireRangeHeaders(response, plan.offset, plan.end, plan.total, plan.length)
            return OpenedRange(response, null, null)
        } catch (error: Throwable) {
            response.close()
            throw error
        }
    }

    // Returns the accepted redirect target, resolving a relative Location against the request URI.
    // It returns null when Location is absent, longer than 4096 characters, contains control
    // characters, cannot be parsed, carries an ambiguous token query, or is refused by the
    // download redirect policy.
    private fun reviewedRedirectTarget(
        requestUri: URI,
        response: BaiduHttpResponse,
    ): BaiduDownloadRedirectTarget? {
        val value = response.header("Location") ?: return null
        if (value.length !in 1..4_096 ||
            value.any(Char::isISOControl)
        ) return null
        val resolved = try {
            requestUri.resolve(URI(value))
        } catch (_: Exception) {
            return null
        }
        if (hasAmbiguousAccessTokenQuery(resolved)) return null
        val reviewed = try {
            paths.requireDownloadRedirectUri(resolved.toASCIIString())
        } catch (_: BaiduProviderException) {
            return null
        }
        return BaiduDownloadRedirectTarget(
            uri = reviewed,
            authority = BaiduDownloadRedirectAuthority(reviewed.host),
        )
    }

    internal fun downloadRedirectIdentity(uri: URI): DownloadRedirectIdentity {
        val normalized = uri.normalize()
        return DownloadRedirectIdentity(
            host = normalized.host.lowercase(Locale.ROOT),
            path = normalized.rawPath.orEmpty().ifEmpty { "/" },
            query = normalized.rawQuery,
        )
    }

    // Checks the range headers, then reads exactly length bytes using the same zero-read fallback
    // as readStreamingRange. Trailing bytes are rejected as MALFORMED_RESPONSE.
    internal fun readRange(response: BaiduHttpResponse, offset: Long, end: Long, total: Long, length: Int): ByteArray {
        requireRangeHeaders(response, offset, end, total, length)
        val bytes = ByteArray(length)
        var read = 0
        while (read < length) {
            val next = response.body.read(bytes, read, length - read)
            if (next < 0) fail(BaiduFailureCode.RANGE_MISMATCH)
            if (next == 0) {
                val single = response.body.read()
                if (single < 0) fail(BaiduFailureCode.RANGE_MISMATCH)
                bytes[read] = single.toByte()
                read += 1
            } else read += next
        }
        if (response.body.read() != -1) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        return bytes
    }

    // The status must be exactly 206, and Content-Range must equal "bytes offset-end/total", such
    // as "bytes 100-149/1000" for offset 100 and length 50 of 1000. Content-Encoding and
    // Content-Length may be absent, but when present they must be identity and equal to length.
    private fun requireRangeHeaders(response: BaiduHttpResponse, offset: Long, end: Long, total: Long, length: Int) {
        val expectedContentRange = "bytes $offset-$end/$total"
        val encoding = response.header("Content-Encoding")
        val contentLength = response.header("Content-Length")
        if (
            response.status != 206 ||
            response.header("Content-Range") != expectedContentRange ||
            (encoding != null && encoding != "identity") ||
            (contentLength != null && contentLength.toLongOrNull() != length.toLong())
        ) {
            fail(BaiduFailureCode.RANGE_MISMATCH)
        }
    }

    // Keeps only the status and lowercased host of a redirect target for error reporting. It
    // returns null unless the target is https on port 443 or the default port, has no user info or
    // fragment, and has a host that matches SAFE_OBSERVED_HOST and is not made of digits and dots
    // only.
    private fun redirectObservation(
        requestUri: URI,
        response: BaiduHttpResponse,
    ): BaiduRedirectObservation? {
        if (response.status !in 300..399) return null
        val value = response.header("Location") ?: return null
        if (value.length !in 1..4_096 ||
            value.any(Char::isISOControl)
        ) {
            return null
        }
        val resolved = try {
            requestUri.resolve(URI(value))
        } catch (_: Exception) {
            return null
        }
        val host = resolved.host?.lowercase(Locale.ROOT) ?: return null
        if (
            resolved.scheme != "https" ||
            resolved.rawUserInfo != null ||
            resolved.rawFragment != null ||
            resolved.port !in setOf(-1, 443) ||
            !SAFE_OBSERVED_HOST.matches(host) ||
            IPV4_LIKE_HOST.matches(host)
        ) {
            return null
        }
        return BaiduRedirectObservation(response.status, host)
    }

    // Classifies a slice response. With neither errno nor error_code it returns for the success
    // check, unless an error-like field is present. Otherwise it requires exactly one code field,
    // no md5, only allowed keys, a positive request_id and a string message when present, and a
    // nonzero Int code. For example {"errno": 2, "errmsg": "x"} throws API_ERROR with apiErrno 2.
    private fun rejectSliceError(json: JsonObject) {
        val hasErrno = json.has("errno")
        val hasErrorCode = json.has("error_code")
        when {
            !hasErrno && !hasErrorCode -> {
                if (json.has("error") || json.has("error_msg") || json.has("errmsg")) {
                    fail(BaiduFailureCode.MALFORMED_RESPONSE)
                }
                return
            }
            hasErrno && hasErrorCode -> fail(BaiduFailureCode.MALFORMED_RESPONSE)
            json.has("md5") -> fail(BaiduFailureCode.MALFORMED_RESPONSE)
        }
        val code = if (hasErrno) "errno" else "error_code"
        val message = if (hasErrno) "errmsg" else "error_msg"
        val allowed = if (hasErrno) SLICE_ERRNO_FIELDS else SLICE_ERROR_CODE_FIELDS
        if (!allowed.containsAll(json.keySet())) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        if (json["request_id"] != null && json.number("request_id") <= 0) {
            fail(BaiduFailureCode.MALFORMED_RESPONSE)
        }
        if (json[message] != null) json.text(message)
        val errno = json.number(code)
        // A zero code is malformed here because a success response carries no code field at all.
        if (errno == 0L || errno !in Int.MIN_VALUE..Int.MAX_VALUE) {
            fail(BaiduFailureCode.MALFORMED_RESPONSE)
        }
        throw BaiduProviderException(BaiduFailureCode.API_ERROR, apiErrno = errno.toInt())
    }

    companion object {
        /**
         * URLEncoder form-encodes with UTF-8, so a space becomes + and / becomes %2F.
         */
        private fun encode(value: String): String =
            URLEncoder.encode(value, Charsets.UTF_8)

        /**
         * Requires a JSON number whose text is 1 to 20 digits, has no leading zero and is at most
         * 18446744073709551615. Digit strings of equal length compare like numbers, so
         * "18446744073709551616" fails the comparison, and text such as 1E+3 fails the pattern.
         */
        private fun JsonObject.requirePositiveUint64(key: String) {
            val value = get(key)
            if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isNumber) {
                fail(BaiduFailureCode.MALFORMED_RESPONSE)
            }
            val text = value.asString
            if (
                !Regex("[1-9][0-9]{0,19}").matches(text) ||
                (text.length == 20 && text > "18446744073709551615")
            ) {
                fail(BaiduFailureCode.MALFORMED_RESPONSE)
            }
        }
    }
}
