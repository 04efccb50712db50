/*
 * Checks server-issued OSS V4 presigned upload and download grants against the client's own
 * envelope data and returns the accepted URLs, headers and digests. Each entry point first checks
 * the provider, credential type and envelope expiry. It then reads the opaque JSON with a strict
 * reader that rejects duplicate keys and requires an exact key set. Every field is cross-checked
 * against expected values, and finally the signed URL's origin, path and query are validated. Each
 * rejection throws OssTransferException: EXPIRED_CAPABILITY for expiry, UNTRUSTED_ENDPOINT for a
 * bad URL shape or origin, and INVALID_CAPABILITY for everything else. The object holds no mutable
 * state; its regexes and sets are shared constants.
 */
package dev.obnofen.data.saveoss

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import dev.obnofen.data.saveclient.SaveDownloadObject
import dev.obnofen.data.saveclient.SaveDownloadTicket
import dev.obnofen.data.saveclient.SaveObjectReservationId
import dev.obnofen.data.saveclient.SaveUploadCredentials
import java.io.StringReader
import java.math.BigDecimal
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

// Parses only pure OSS V4 presigned grants. Raw credentials and resolved network
// details are never added to exceptions.
internal object AliyunOssCapabilityParser {
    /**
     * Used with matches, so the whole string must be exactly 64 lowercase hex digits; an uppercase
     * digest is rejected.
     */
    private val SHA256 = Regex("[0-9a-f]{64}")
    /**
     * Whole-string match gives 3 to 63 characters, starting and ending with a lowercase letter or
     * digit.
     */
    private val BUCKET = Regex("[a-z0-9][a-z0-9-]{1,61}[a-z0-9]")
    /**
     * Same shape as BUCKET but 3 to 32 characters long.
     */
    private val REGION = Regex("[a-z0-9][a-z0-9-]{1,30}[a-z0-9]")
    /**
     * Allows no percent sign, space or backslash, so a valid key needs no URL encoding and
     * signedUri can compare the raw path to "/" plus the key literally.
     */
    private val SAFE_OBJECT_KEY = Regex("[A-Za-z0-9._/-]{1,1024}")
    /**
     * Lowercase only; headers() rejects names that are not already lowercase instead of folding
     * them.
     */
    private val HEADER_NAME = Regex("[a-z0-9-]{1,128}")

    /**
     * Each of these names must appear exactly once with a non-blank value; names are compared
     * after query() lowercases them.
     */
    private val REQUIRED_SIGNATURE_QUERY = setOf(
        "x-oss-signature-version",
        "x-oss-credential",
        "x-oss-date",
        "x-oss-expires",
        "x-oss-signature",
    )
    /**
     * A grant's header map must equal this set exactly, with no extra or missing names.
     */
    private val UPLOAD_HEADERS = setOf(
        "content-length",
        "content-type",
        "x-oss-object-acl",
        "x-oss-server-side-encryption",
        "x-oss-meta-winns-sha256",
        "x-oss-meta-winns-reservation-id",
        "x-oss-meta-winns-intent-id",
    )
    private val DOWNLOAD_HEADERS = setOf("if-match", "accept-encoding")

    /**
     * Returns one grant per reservation id in credentials.allowedObjects, in the order of the
     * uploads array, or throws.
     */
    fun upload(
        credentials: SaveUploadCredentials,
        nowEpochMillis: Long,
        endpoint: OssEndpointSetting = OssEndpointSetting.OFFICIAL,
    ): ParsedUploadCapability {
        requireCredentialEnvelope(
            provider = credentials.provider,
            credentialType = credentials.credentialType,
            envelopeExpiresAt = credentials.expiresAtEpochMillis,
            nowEpochMillis = nowEpochMillis,
        )
        val root = parseObject(credentials.opaqueCredential.use { it })
        root.requireOnly(
            "schemaVersion",
            "kind",
            "region",
            "bucket",
            "intentId",
            "expiresAtEpochMillis",
            "uploads",
        )
        require(root.long("schemaVersion") == 1L)
        require(root.text("kind") == "OSS_V4_PRESIGNED_UPLOAD_SET")
        require(root.text("intentId") == credentials.intentId.value)
        val region = root.region()
        val bucket = root.bucket()
        val intentExpiry = root.long("expiresAtEpochMillis")
        // The JSON expiry must equal the envelope expiry exactly and still lie in the future.
        requireExpiry(intentExpiry, credentials.expiresAtEpochMillis, nowEpochMillis)
        // associateBy keeps the last object for a repeated reservation id, so the map size counts
        // distinct ids.
        val allowed = credentials.allowedObjects.associateBy { it.reservationId }
        val uploads = root.array("uploads")
        // The count check, the per-grant duplicate check and the final key comparison together
        // force a one-to-one match. For example, with two allowed ids and two uploads that both
        // name id A, the second upload fails on containsKey.
        require(uploads.size() == allowed.size)
        val grants = LinkedHashMap<SaveObjectReservationId, ParsedUploadGrant>()
        uploads.forEach { element ->
            val grant = element.objectValue()
            grant.requireOnly(
                "reservationId",
                "objectKey",
                "method",
                "url",
                "headers",
                "sha256",
                "sizeBytes",
            )
            val id = SaveObjectReservationId(grant.text("reservationId"))
            val expected = allowed[id]
            // Rejects unknown ids and repeats. Because invalid returns Nothing, expected is
            // smart-cast to non-null after this block.
            if (expected == null || grants.containsKey(id)) {
                invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
            }
            val objectKey = grant.text("objectKey")
            require(objectKey == expected.stagingObjectKey.use { it } && objectKey.isSafeObjectKey())
            require(grant.text("method") == "PUT")
            val sha = grant.text("sha256")
            val size = grant.long("sizeBytes")
            require(sha == expected.expectedSha256.value && SHA256.matches(sha))
            // The size must equal maximumBytes exactly, which fixes the content-length header. For
            // example, 1048576 must appear as "1048576".
            require(size == expected.maximumBytes && size >= 0L)
            val headers = grant.headers()
            require(headers.keys == UPLOAD_HEADERS)
            require(headers["content-length"] == size.toString())
            require(headers["content-type"] == "application/octet-stream")
            require(headers["x-oss-object-acl"] == "private")
            require(headers["x-oss-server-side-encryption"] == "AES256")
            require(headers["x-oss-meta-winns-sha256"] == sha)
            require(headers["x-oss-meta-winns-reservation-id"] == id.value)
            require(headers["x-oss-meta-winns-intent-id"] == credentials.intentId.value)
            // Upload URLs must carry no versionid parameter and must sign exactly content-length
            // as an additional header.
            val signed = signedUri(
                raw = grant.text("url"),
                region = region,
                bucket = bucket,
                objectKey = objectKey,
                endpoint = endpoint,
                expectedVersionId = null,
                expectedAdditionalHeaders = setOf("content-length"),
            )
            grants[id] = ParsedUploadGrant(
                reservationId = id,
                objectKey = objectKey,
                uri = signed,
                headers = headers,
                sha256 = sha,
                sizeBytes = size,
            )
        }
        require(grants.keys == allowed.keys)
        return ParsedUploadCapability(intentExpiry, grants.toMap())
    }

    /**
     * Validates the ticket-level JSON first, then the per-object read handle, and returns one
     * grant for requestedObject.
     */
    fun download(
        ticket: SaveDownloadTicket,
        requestedObject: SaveDownloadObject,
        nowEpochMillis: Long,
        endpoint: OssEndpointSetting = OssEndpointSetting.OFFICIAL,
    ): ParsedDownloadGrant {
        requireCredentialEnvelope(
            provider = ticket.provider,
            credentialType = ticket.credentialType,
            envelopeExpiresAt = ticket.expiresAtEpochMillis,
            nowEpochMillis = nowEpochMillis,
        )
        // singleOrNull yields null for zero or several matches, so the id must occur once in the
        // ticket and that entry must equal the requested object.
        require(ticket.objects.singleOrNull { it.objectId == requestedObject.objectId } == requestedObject)
        val common = parseObject(ticket.opaqueCredential.use { it })
        common.requireOnly(
            "schemaVersion",
            "kind",
            "region",
            "bucket",
            "ticketId",
            "objectCount",
            "expiresAtEpochMillis",
        )
        require(common.long("schemaVersion") == 1L)
        require(common.text("kind") == "OSS_V4_PRESIGNED_DOWNLOAD_SET")
        require(common.text("ticketId") == ticket.ticketId.value)
        require(common.long("objectCount") == ticket.objects.size.toLong())
        val region = common.region()
        val bucket = common.bucket()
        val commonExpiry = common.long("expiresAtEpochMillis")
        requireExpiry(commonExpiry, ticket.expiresAtEpochMillis, nowEpochMillis)
        val envelope = parseObject(requestedObject.opaqueReadHandle.use { it })
        envelope.requireOnly(
            "schemaVersion",
            "kind",
            "region",
            "bucket",
            "objectId",
            "objectKey",
            "versionId",
            "eTag",
            "sha256",
            "sizeBytes",
            "expiresAtEpochMillis",
            "method",
            "url",
            "headers",
        )
        require(envelope.long("schemaVersion") == 1L)
        require(envelope.text("kind") == "OSS_V4_PRESIGNED_DOWNLOAD")
        // The read handle must name the same region and bucket as the ticket JSON.
        require(envelope.text("region") == region && envelope.text("bucket") == bucket)
        require(envelope.text("objectId") == requestedObject.objectId.value)
        require(envelope.text("method") == "GET")
        val objectKey = envelope.text("objectKey")
        require(objectKey.isSafeObjectKey() && objectKey.startsWith("final/"))
        val versionId = envelope.safeOpaque("versionId", maximum = 255)
        val eTag = envelope.safeOpaque("eTag", maximum = 512)
        val sha = envelope.text("sha256")
        val size = envelope.long("sizeBytes")
        val readExpiry = envelope.long("expiresAtEpochMillis")
        // requireExpiry demands equality, so the per-object expiry must equal the ticket-level
        // expiry rather than only fall within it.
        requireExpiry(readExpiry, commonExpiry, nowEpochMillis)
        require(sha == requestedObject.sha256.value && SHA256.matches(sha))
        require(size == requestedObject.sizeBytes && size >= 0L)
        val headers = envelope.headers()
        require(headers.keys == DOWNLOAD_HEADERS)
        // The If-Match value must be exactly the eTag from the same handle.
        require(headers["if-match"] == eTag)
        require(headers["accept-encoding"] == "identity")
        // Download URLs must carry exactly this version id as versionid and must sign both
        // accept-encoding and if-match.
        val signed = signedUri(
            raw = envelope.text("url"),
            region = region,
            bucket = bucket,
            objectKey = objectKey,
            endpoint = endpoint,
            expectedVersionId = versionId,
            expectedAdditionalHeaders = setOf("accept-encoding", "if-match"),
        )
        return ParsedDownloadGrant(signed, headers, versionId, eTag, sha, size, readExpiry)
    }

    /**
     * Checks the literal provider and credential type, then treats an expiry equal to now as
     * already expired.
     */
    private fun requireCredentialEnvelope(
        provider: String,
        credentialType: String,
        envelopeExpiresAt: Long,
        nowEpochMillis: Long,
    ) {
        require(
            provider == "ALIYUN_OSS" &&
                credentialType == "ALIYUN_OSS_V4_PRESIGNED_V1",
        )
        if (envelopeExpiresAt <= nowEpochMillis) {
            invalid(OssSaveTransferFailureCode.EXPIRED_CAPABILITY)
        }
    }

    /**
     * A mismatch or a non-positive expiry is INVALID_CAPABILITY, and an expiry at or before now is
     * EXPIRED_CAPABILITY. For example, with both values 1000, now 999 passes and now 1000 fails.
     */
    private fun requireExpiry(
        capabilityExpiry: Long,
        envelopeExpiry: Long,
        nowEpochMillis: Long,
    ) {
        require(capabilityExpiry == envelopeExpiry && capabilityExpiry > 0L)
        if (capabilityExpiry <= nowEpochMillis) {
            invalid(OssSaveTransferFailureCode.EXPIRED_CAPABILITY)
        }
    }

    /**
     * Accepts the URL only if its origin comes from endpoint and its path, signature parameters,
     * signed headers and version id all match, then returns the parsed URI.
     */
    private fun signedUri(
        raw: String,
        region: String,
        bucket: String,
        objectKey: String,
        endpoint: OssEndpointSetting,
        expectedVersionId: String?,
        expectedAdditionalHeaders: Set<String>,
    ): URI {
        // The length is bounded before parsing so oversized input never reaches URI.
        if (raw.length !in 1..16_384) {
            invalid(OssSaveTransferFailureCode.UNTRUSTED_ENDPOINT)
        }
        val uri = try {
            URI(raw)
        } catch (_: Exception) {
            invalid(OssSaveTransferFailureCode.UNTRUSTED_ENDPOINT)
        }
        // The host is compared in lowercase against the origin computed for this bucket and
        // region.
        val expected = endpoint.expectedOrigin(bucket, region)
        // For an expected port of 443, both an omitted port (-1) and an explicit 443 pass; for any
        // other port, only that exact number passes. The path must equal "/" plus the key byte for
        // byte, so encoded variants of the key are rejected.
        if (
            uri.scheme != expected.scheme ||
            uri.host?.lowercase(Locale.ROOT) != expected.host ||
            uri.rawUserInfo != null ||
            uri.rawFragment != null ||
            uri.port !in setOf(if (expected.port == 443) -1 else expected.port, expected.port) ||
            uri.rawPath != "/$objectKey" ||
            uri.rawPath.contains('\\')
        ) {
            invalid(OssSaveTransferFailureCode.UNTRUSTED_ENDPOINT)
        }
        val query = uri.query()
        // The signature version must be a single value, OSS4-HMAC-SHA256.
        if (
            !query.keys.containsAll(REQUIRED_SIGNATURE_QUERY) ||
            query["x-oss-signature-version"]?.singleOrNull() != "OSS4-HMAC-SHA256"
        ) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
        // A repeated parameter yields a list of two or more values, and singleOrNull turns that
        // into null, so repeats are rejected along with blanks.
        REQUIRED_SIGNATURE_QUERY.forEach { name ->
            val value = query[name]?.singleOrNull()
            if (value.isNullOrBlank()) {
                invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
            }
        }
        // The security token is optional, but if present it must be a single non-blank value of at
        // most 4096 characters.
        query["x-oss-security-token"]?.let { values ->
            val token = values.singleOrNull()
            if (token.isNullOrBlank() || token.length > 4_096) {
                invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
            }
        }
        // The value is split on semicolons, blank entries are dropped and names are lowercased, so
        // order and case do not matter. For example, "If-Match;accept-encoding" becomes {if-match,
        // accept-encoding}. An absent or repeated parameter gives an empty set, which never equals
        // the non-empty sets the callers pass.
        val additional = query["x-oss-additional-headers"]?.singleOrNull()
            ?.split(';')?.filter { it.isNotBlank() }
            ?.map { it.lowercase(Locale.ROOT) }
            ?.toSet()
            ?: emptySet()
        if (additional != expectedAdditionalHeaders) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
        // Names are already lowercased, so "versionId" in the URL lands here. Uploads must have
        // none, and downloads need exactly one value equal to the expected id.
        val versionValues = query["versionid"] ?: emptyList()
        if (expectedVersionId == null) {
            if (versionValues.isNotEmpty()) {
                invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
            }
        } else if (versionValues.singleOrNull() != expectedVersionId) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
        return uri
    }

    /**
     * Splits on '&' and rejects empty pairs, as in "a=1&&b=2" or a trailing '&'. A name without
     * '=' gets an empty value. Names are lowercased and values keep their case. Repeated names
     * collect all their values in order.
     */
    private fun URI.query(): Map<String, List<String>> {
        val rawQuery = rawQuery ?: invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        val result = LinkedHashMap<String, MutableList<String>>()
        rawQuery.split('&').forEach { pair ->
            if (pair.isEmpty()) {
                invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
            }
            val separator = pair.indexOf('=')
            val encodedName = if (separator >= 0) pair.substring(0, separator) else pair
            val encodedValue = if (separator >= 0) pair.substring(separator + 1) else ""
            val name = encodedName.decodeQuery().lowercase(Locale.ROOT)
            val value = encodedValue.decodeQuery()
            if (name.isBlank() || value.any(Char::isISOControl)) {
                invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
            }
            result.getOrPut(name) { mutableListOf() }.add(value)
        }
        return result
    }

    /**
     * URLDecoder would turn '+' into a space, so '+' is first escaped to keep it literal; "a+b"
     * decodes to "a+b". Malformed percent escapes throw and are mapped to INVALID_CAPABILITY.
     */
    private fun String.decodeQuery(): String = try {
        URLDecoder.decode(replace("+", "%2B"), StandardCharsets.UTF_8)
    } catch (_: Exception) {
        invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
    }

    // Duplicate keys and oversized values are denied before URL/capability use.
    private fun parseObject(raw: String): JsonObject {
        // Input must be 1 to 65536 characters long.
        if (raw.length !in 1..64 * 1024) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
        return try {
            val reader = JsonReader(StringReader(raw)).apply {
                // STRICT makes the reader reject lenient syntax such as comments or unquoted
                // names.
                strictness = Strictness.STRICT
            }
            val element = readElement(reader, depth = 0)
            // Trailing content after the first value is rejected, and the top-level value must be
            // an object.
            if (reader.peek() != JsonToken.END_DOCUMENT || !element.isJsonObject) {
                invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
            }
            element.asJsonObject
        } catch (error: OssTransferException) {
            throw error
        } catch (_: Exception) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
    }

    /**
     * Builds the tree recursively. The root is depth 0 and depth 17 fails, so at most 17 nested
     * levels are accepted.
     */
    private fun readElement(reader: JsonReader, depth: Int): JsonElement {
        if (depth > 16) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                val result = JsonObject()
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    // JsonObject.add would replace a repeated name silently, so the duplicate is
                    // rejected here first.
                    if (result.has(name)) {
                        invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
                    }
                    result.add(name, readElement(reader, depth + 1))
                }
                reader.endObject()
                result
            }
            JsonToken.BEGIN_ARRAY -> {
                val result = JsonArray()
                reader.beginArray()
                while (reader.hasNext()) {
                    result.add(readElement(reader, depth + 1))
                }
                reader.endArray()
                result
            }
            JsonToken.STRING -> JsonPrimitive(reader.nextString())
            // Numbers are kept as BigDecimal from their text so large integers are not rounded
            // through a double. long() later checks the text form, so "1e3" becomes "1E+3" and is
            // refused.
            JsonToken.NUMBER -> JsonPrimitive(BigDecimal(reader.nextString()))
            JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
            JsonToken.NULL -> {
                reader.nextNull()
                JsonNull.INSTANCE
            }
            // These tokens can never start a value at this point.
            JsonToken.NAME,
            JsonToken.END_OBJECT,
            JsonToken.END_ARRAY,
            JsonToken.END_DOCUMENT,
            -> invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
    }

    /**
     * Fails on missing keys and on extra keys alike.
     */
    private fun JsonObject.requireOnly(vararg names: String) {
        if (keySet() != names.toSet()) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
    }

    /**
     * The value must be a JSON string that is non-blank, at most 16384 characters and free of
     * control characters; numbers and booleans are refused.
     */
    private fun JsonObject.text(name: String): String {
        val element = get(name)
        if (
            element == null ||
            !element.isJsonPrimitive ||
            !element.asJsonPrimitive.isString
        ) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
        val value = element.asString
        if (
            value.isBlank() ||
            value.length > 16_384 ||
            value.any(Char::isISOControl)
        ) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
        return value
    }

    /**
     * Adds a per-field length limit and rejects the text "null" in any case.
     */
    private fun JsonObject.safeOpaque(name: String, maximum: Int): String {
        val value = text(name)
        if (
            value.length > maximum ||
            value.equals("null", ignoreCase = true)
        ) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
        return value
    }

    /**
     * The text must be a plain integer, and toLongOrNull rejects overflow, such as
     * 9223372036854775808.
     */
    private fun JsonObject.long(name: String): Long {
        val element = get(name)
        if (
            element == null ||
            !element.isJsonPrimitive ||
            !element.asJsonPrimitive.isNumber ||
            !element.asString.matches(Regex("-?[0-9]+"))
        ) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
        return element.asString.toLongOrNull()
            ?: invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
    }

    private fun JsonObject.array(name: String): JsonArray {
        val element = get(name)
        if (element == null || !element.isJsonArray) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
        return element.asJsonArray
    }

    private fun JsonElement.objectValue(): JsonObject {
        if (!isJsonObject) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
        return asJsonObject
    }

    /**
     * Header values must be non-blank, at most 4096 characters and free of CR, LF and NUL. The
     * result is returned as a read-only copy.
     */
    private fun JsonObject.headers(): Map<String, String> {
        val element = get("headers")
        if (element == null || !element.isJsonObject) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
        val result = LinkedHashMap<String, String>()
        element.asJsonObject.entrySet().forEach { (rawName, value) ->
            val name = rawName.lowercase(Locale.ROOT)
            if (
                name != rawName ||
                result.containsKey(name) ||
                !name.matches(HEADER_NAME) ||
                !value.isJsonPrimitive ||
                !value.asJsonPrimitive.isString
            ) {
                invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
            }
            val headerValue = value.asString
            if (
                headerValue.isBlank() ||
                headerValue.length > 4_096 ||
                headerValue.any { it == '\r' || it == '\n' || it == '\u0000' }
            ) {
                invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
            }
            result[name] = headerValue
        }
        return result.toMap()
    }

    private fun JsonObject.region(): String = text("region").also {
        if (!it.matches(REGION)) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
    }

    private fun JsonObject.bucket(): String = text("bucket").also {
        if (!it.matches(BUCKET)) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
    }

    /**
     * Rejects leading and trailing slashes, empty segments and "." or ".." segments; for example,
     * "final/a/../b" fails.
     */
    private fun String.isSafeObjectKey(): Boolean =
        matches(SAFE_OBJECT_KEY) &&
            !startsWith('/') &&
            !endsWith('/') &&
            !contains("//") &&
            split('/').none { it == "." || it == ".." }

    /**
     * Shadows Kotlin's require inside this object, so a failed check throws OssTransferException
     * with INVALID_CAPABILITY rather than IllegalArgumentException.
     */
    private fun require(value: Boolean) {
        if (!value) {
            invalid(OssSaveTransferFailureCode.INVALID_CAPABILITY)
        }
    }

    /**
     * Returning Nothing lets callers use invalid after an elvis operator and gives smart casts
     * after a rejecting if.
     */
    private fun invalid(code: OssSaveTransferFailureCode): Nothing =
        throw OssTransferException(code)
}
