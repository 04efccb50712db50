/*
 * Talks to an account broker over HTTP to read, start and end a session, and keeps the local
 * session store, the account artifacts and the broker in agreement. readAccountState, login and
 * logout each consult the store and send at most one request through request, plus a revoking
 * DELETE when login cannot keep a new token. They then map the broker's answer to
 * WinnsAccountResult or WinnsLogoutResult. Replies are parsed by parseStrictAuthObject into a
 * StrictAuthJsonObject whose field checks throw AuthProtocolException, and every error outcome
 * becomes a WinnsAccountFailure. Login bodies are encoded by hand into UTF-8 JSON.
 */
package dev.obnofen.data.cloudauth

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Usernames are 3 to 64 ASCII letters, digits, dots, underscores or hyphens, so they never need
 * JSON escaping in encodeLogin.
 */
val WINNS_USERNAME = Regex("[A-Za-z0-9._-]{3,64}")

/**
 * User ids have an alphanumeric first character and then up to 95 more, so 1 to 96 characters in
 * all.
 */
val WINNS_USER_ID = Regex("[A-Za-z0-9][A-Za-z0-9._:@-]{0,95}")

/**
 * Device ids follow the user id pattern but must be 16 to 96 characters long, so a 15-character id
 * is rejected.
 */
val WINNS_DEVICE_ID = Regex("[A-Za-z0-9][A-Za-z0-9._:@-]{15,95}")

// Accepts only a single flat JSON object of strings, booleans, integers and nulls.
internal fun parseStrictAuthObject(bytes: ByteArray): StrictAuthJsonObject {
    // An empty body is an invalid response; request also passes an empty body for an error reply
    // that has no error stream.
    if (bytes.isEmpty()) throw AuthProtocolException(invalidResponseFailure())
    return try {
        JsonReader(InputStreamReader(ByteArrayInputStream(bytes), Charsets.UTF_8)).use { reader ->
            reader.isLenient = false
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                throw AuthProtocolException(invalidResponseFailure())
            }
            reader.beginObject()
            val values = linkedMapOf<String, Any?>()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // Names longer than 128 characters are rejected, and so are repeated names, so a
                // duplicate cannot override an earlier value.
                if (name.length > 128 || name in values) {
                    throw AuthProtocolException(invalidResponseFailure())
                }
                // Only scalar values are accepted; an array or nested object falls to the else
                // branch and is rejected.
                values[name] = when (reader.peek()) {
                    JsonToken.STRING -> reader.nextString().also {
                        // Strings over 4096 characters are rejected; opaque applies its own
                        // tighter cap to bearer tokens.
                        if (it.length > 4096) {
                            throw AuthProtocolException(invalidResponseFailure())
                        }
                    }
                    JsonToken.BOOLEAN -> reader.nextBoolean()
                    JsonToken.NUMBER -> {
                        // Numbers are read as text so that only plain integers pass. For example,
                        // 42 and -7 are kept as Long, while 1.5, 1e3 and 9223372036854775808
                        // (which overflows toLongOrNull) are all rejected.
                        val textValue = reader.nextString()
                        if (!Regex("-?[0-9]+").matches(textValue)) {
                            throw AuthProtocolException(invalidResponseFailure())
                        }
                        textValue.toLongOrNull() ?: throw AuthProtocolException(invalidResponseFailure())
                    }
                    // A null is stored under its name, so requireExactly counts the field as
                    // present while the typed readers return null for it.
                    JsonToken.NULL -> reader.nextNull().let { null }
                    else -> throw AuthProtocolException(invalidResponseFailure())
                }
            }
            reader.endObject()
            // Anything after the closing brace, such as a second object, makes the body invalid.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw AuthProtocolException(invalidResponseFailure())
            }
            StrictAuthJsonObject(values)
        }
    } catch (error: AuthProtocolException) {
        // Protocol failures pass through unchanged. Any other error from the reader, such as
        // malformed or truncated JSON, becomes the same invalid-response failure.
        throw error
    } catch (_: Exception) {
        throw AuthProtocolException(invalidResponseFailure())
    }
}

/**
 * None of these failure helpers is retryable.
 */
internal fun invalidInputFailure(): WinnsAccountFailure =
    WinnsAccountFailure(WinnsAccountFailureCode.INVALID_INPUT, false)

internal fun storageFailure(): WinnsAccountFailure =
    WinnsAccountFailure(WinnsAccountFailureCode.STORAGE_FAILED, false)

internal fun invalidResponseFailure(): WinnsAccountFailure =
    WinnsAccountFailure(WinnsAccountFailureCode.INVALID_RESPONSE, false)

/**
 * Writes printable ASCII byte by byte and throws IllegalArgumentException for any other character;
 * here it writes the fixed JSON punctuation and field names.
 */
internal fun ByteArrayOutputStream.writeAscii(value: String) {
    value.forEach {
        require(it.code in 0x20..0x7e)
        write(it.code)
    }
}

/**
 * Writes value as a quoted UTF-8 JSON string. Only the quote and backslash are escaped, while
 * control characters and unpaired surrogates throw IllegalArgumentException. Each code point is
 * encoded by hand.
 */
private fun ByteArrayOutputStream.writeJsonString(value: CharSequence) {
    write('"'.code)
    var index = 0
    while (index < value.length) {
        when (val character = value[index]) {
            '"', '\\' -> {
                write('\\'.code)
                write(character.code)
                index += 1
            }
            else -> {
                require(!Character.isISOControl(character)) { "Control character in JSON value" }
                // A high surrogate must be followed by a low one; the pair becomes one code point
                // and index advances by two.
                val codePoint = if (Character.isHighSurrogate(character)) {
                    require(index + 1 < value.length && value[index + 1].isLowSurrogate()) { "Unpaired surrogate" }
                    Character.toCodePoint(character, value[index + 1]).also { index += 2 }
                } else {
                    require(!character.isLowSurrogate()) { "Unpaired surrogate" }
                    character.code.also { index += 1 }
                }
                when {
                    // The number of UTF-8 bytes follows the code point range. For example, 'é'
                    // (0xE9) becomes 0xC3 0xA9, and U+1F600 from a surrogate pair becomes 0xF0
                    // 0x9F 0x98 0x80.
                    codePoint < 0x80 -> write(codePoint)
                    codePoint < 0x800 -> {
                        write(0xc0 or (codePoint shr 6))
                        write(0x80 or (codePoint and 0x3f))
                    }
                    codePoint < 0x10000 -> {
                        write(0xe0 or (codePoint shr 12))
                        write(0x80 or ((codePoint shr 6) and 0x3f))
                        write(0x80 or (codePoint and 0x3f))
                    }
                    else -> {
                        write(0xf0 or (codePoint shr 18))
                        write(0x80 or ((codePoint shr 12) and 0x3f))
                        write(0x80 or ((codePoint shr 6) and 0x3f))
                        write(0x80 or (codePoint and 0x3f))
                    }
                }
            }
        }
    }
    write('"'.code)
}

/**
 * The same encoding for a CharArray, so the password is written straight from its array without
 * ever being turned into a String.
 */
private fun ByteArrayOutputStream.writeJsonString(value: CharArray) {
    write('"'.code)
    var index = 0
    while (index < value.size) {
        when (val character = value[index]) {
            '"', '\\' -> {
                write('\\'.code)
                write(character.code)
                index += 1
            }
            else -> {
                require(!Character.isISOControl(character)) { "Control character in JSON value" }
                val codePoint = if (Character.isHighSurrogate(character)) {
                    require(index + 1 < value.size && value[index + 1].isLowSurrogate()) { "Unpaired surrogate" }
                    Character.toCodePoint(character, value[index + 1]).also { index += 2 }
                } else {
                    require(!character.isLowSurrogate()) { "Unpaired surrogate" }
                    character.code.also { index += 1 }
                }
                when {
                    codePoint < 0x80 -> write(codePoint)
                    codePoint < 0x800 -> {
                        write(0xc0 or (codePoint shr 6))
                        write(0x80 or (codePoint and 0x3f))
                    }
                    codePoint < 0x10000 -> {
                        write(0xe0 or (codePoint shr 12))
                        write(0x80 or ((codePoint shr 6) and 0x3f))
                        write(0x80 or (codePoint and 0x3f))
                    }
                    else -> {
                        write(0xf0 or (codePoint shr 18))
                        write(0x80 or ((codePoint shr 12) and 0x3f))
                        write(0x80 or ((codePoint shr 6) and 0x3f))
                        write(0x80 or (codePoint and 0x3f))
                    }
                }
            }
        }
    }
    write('"'.code)
}

/**
 * diagnosticsEnabled only supplies the default for allowLoopbackHttpForDevelopment, and the
 * default cleaner reports success without clearing anything. connectionFactory lets the HTTP
 * connection be replaced.
 */
class WinnsAccountSessionClient(
    brokerBaseUrl: String,
    private val sessions: WinnsAccountSessionStore,
    private val devices: WinnsDeviceIdProvider,
    private val accountArtifacts: WinnsAccountArtifactsCleaner = object : WinnsAccountArtifactsCleaner {
        override suspend fun clearAccountArtifacts(): Boolean = true
    },
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
    // Called whenever the stored session was replaced or cleared.
    private val refresher: () -> Unit = {},
    diagnosticsEnabled: Boolean = false,
    // Debug builds also reach a loopback broker over http, as loadCloudBrokerConfig allows there.
    private val allowLoopbackHttpForDevelopment: Boolean = diagnosticsEnabled,
    private val connectionFactory: (URI) -> HttpURLConnection = {
        it.toURL().openConnection() as HttpURLConnection
    },
) {
    // Computed once at construction from the broker URL and the loopback flag; every request path
    // is resolved against it.
    private val baseUri = BaiduBrokerClient.validateBaseUri(
        brokerBaseUrl,
        allowLoopbackHttpForDevelopment,
    )

    // Reports signed in only when the stored session and the broker's view agree. An absent
    // session is signed out without any request. A session that is invalid, has no token, or gets
    // a 401 is cleared locally, while other broker errors return a failure and keep the local
    // session.
    suspend fun readAccountState(): WinnsAccountResult {
        val inspection = runCatching { sessions.inspectAuthenticatedSession() }.getOrElse {
            return WinnsAccountResult.Failure(storageFailure())
        }
        val local = when (inspection) {
            WinnsAccountSessionInspection.Absent -> return WinnsAccountResult.Success(WinnsAccountState.SignedOut)
            WinnsAccountSessionInspection.Invalid -> return clearExpiredLocalSession()
            is WinnsAccountSessionInspection.Usable -> inspection.account
        }
        // A store error is a storage failure, while a null token means the session cannot be used
        // and is cleared.
        val bearer = runCatching { sessions.currentBearerToken() }.getOrElse {
            return WinnsAccountResult.Failure(storageFailure())
        } ?: return clearExpiredLocalSession()
        return when (val backend = request("GET", "/api/v1/auth/session", null, bearer)) {
            is AuthHttpResult.Success -> runCatching {
                // The broker must return exactly these three fields. Anything else throws inside
                // runCatching and lands in the clearing branch below.
                backend.fields.requireExactly("userId", "deviceId", "expiresAtEpochMillis")
                val remote = WinnsAccountState.SignedIn(
                    userId = backend.fields.stableId("userId", WINNS_USER_ID),
                    deviceId = backend.fields.stableId("deviceId", WINNS_DEVICE_ID),
                    expiresAtEpochMillis = backend.fields.positiveEpochMillis("expiresAtEpochMillis"),
                )
                // The broker's account must equal the stored one under == and stay valid for more
                // than a minute. With the clock at 1,000,000 ms, an expiry of 1,060,000 fails and
                // 1,060,001 passes.
                require(remote == local && remote.expiresAtEpochMillis > clockMillis() + 60_000L)
                WinnsAccountResult.Success(remote)
            }.getOrElse {
                // Any mismatch or malformed success body clears both the artifacts and the stored
                // session. The result is an invalid response only if both clears worked; otherwise
                // it is a storage failure.
                val artifactsCleared = runCatching { accountArtifacts.clearAccountArtifacts() }
                    .getOrDefault(false)
                val sessionCleared = runCatching { sessions.clearAuthenticatedSession() }
                    .getOrDefault(false)
                refresher()
                WinnsAccountResult.Failure(
                    if (artifactsCleared && sessionCleared) invalidResponseFailure()
                    else storageFailure(),
                )
            }

            is AuthHttpResult.Error -> when (backend.status()) {
                // A 401 means the broker no longer accepts the token, so the local session is
                // cleared. status() is null for protocol and transport failures, which go to the
                // else branch.
                401 -> clearExpiredLocalSession()
                else -> WinnsAccountResult.Failure(backend.toFailure())
            }
        }
    }

    // Signs in with a username and a one-shot password. The checks, the device id lookup, the
    // request and the response handling all run inside one try, so any exception other than
    // cancellation becomes an invalid response. The finally block wipes the password characters
    // and the encoded body on every exit.
    suspend fun login(
        username: String,
        password: WinnsPassword,
    ): WinnsAccountResult {
        // consume is called once; if it fails there are no characters to check, so the result is
        // invalid input.
        val characters = runCatching { password.consume() }.getOrElse {
            return WinnsAccountResult.Failure(invalidInputFailure())
        }
        // Declared outside the try so that finally can zero it; it stays null when the body was
        // never built.
        var body: ByteArray? = null
        try {
            // The password must be 8 to 256 characters with no control characters; these checks
            // run before any device id lookup or network use.
            if (!WINNS_USERNAME.matches(username) || characters.size !in 8..256 ||
                characters.any { it.isISOControl() }
            ) {
                return WinnsAccountResult.Failure(invalidInputFailure())
            }
            val deviceId = runCatching { devices.getOrCreateDeviceId() }.getOrElse {
                return WinnsAccountResult.Failure(storageFailure())
            }
            // A device id that breaks WINNS_DEVICE_ID counts as a storage failure, not invalid
            // input.
            if (!WINNS_DEVICE_ID.matches(deviceId)) {
                return WinnsAccountResult.Failure(storageFailure())
            }
            body = encodeLogin(username, characters, deviceId)
            return when (val backend = request("POST", "/api/v1/auth/password/sessions", body, null)) {
                is AuthHttpResult.Success -> acceptLoginResponse(backend.fields, deviceId)
                is AuthHttpResult.Error -> WinnsAccountResult.Failure(backend.toFailure())
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that it is not turned into a failure result.
            throw cancelled
        } catch (_: Exception) {
            return WinnsAccountResult.Failure(invalidResponseFailure())
        } finally {
            // Zeroes the body and the characters in place, then closes the password, on every path
            // including the early returns.
            body?.fill(0)
            characters.fill('\u0000')
            password.close()
        }
    }

    // Signs out on the broker when a token exists, then clears local data whatever the broker
    // said. A broker failure is reported with localSessionCleared true, but a broker reply saying
    // the token was already rejected still counts as signed out.
    suspend fun logout(): WinnsLogoutResult {
        // If the token cannot be read, no request is sent. Local clearing is still attempted, and
        // the storage failure reports whether the session was cleared.
        val bearer = runCatching { sessions.currentBearerToken() }.getOrElse {
            runCatching { accountArtifacts.clearAccountArtifacts() }
            val sessionCleared = runCatching { sessions.clearAuthenticatedSession() }
                .getOrDefault(false)
            refresher()
            return WinnsLogoutResult.Failed(storageFailure(), localSessionCleared = sessionCleared)
        }
        // remote stays null after a successful sign-out or when there was no token to send;
        // otherwise it holds the broker failure.
        val remote = if (bearer == null) null else when (
            val backend = request("DELETE", "/api/v1/auth/session", null, bearer)
        ) {
            is AuthHttpResult.Success -> runCatching {
                // Only the exact body {"status":"SIGNED_OUT"} counts as success; exceptionOrNull
                // turns any violation into an invalid-response failure.
                backend.fields.requireExactly("status")
                if (backend.fields.string("status") != "SIGNED_OUT") invalidResponse()
            }.exceptionOrNull()?.let { invalidResponseFailure() }

            is AuthHttpResult.Error -> backend.toFailure()
        }
        val artifactsCleared = runCatching { accountArtifacts.clearAccountArtifacts() }
            .getOrDefault(false)
        val sessionCleared = runCatching { sessions.clearAuthenticatedSession() }
            .getOrDefault(false)
        refresher()
        return if (artifactsCleared && sessionCleared) {
            // INVALID_CREDENTIALS, for example from a 401 with code AUTH_REQUIRED, means the
            // broker no longer accepted the token, so sign-out still succeeds.
            if (remote == null || remote.code == WinnsAccountFailureCode.INVALID_CREDENTIALS) {
                WinnsLogoutResult.SignedOut
            } else {
                WinnsLogoutResult.Failed(remote, localSessionCleared = true)
            }
        } else {
            // When local clearing did not fully succeed, the storage failure is reported instead
            // of any broker failure.
            WinnsLogoutResult.Failed(storageFailure(), localSessionCleared = sessionCleared)
        }
    }

    // Validates a login reply and stores the new session. A failed check throws
    // AuthProtocolException, which login turns into an invalid response. A failure after the
    // checks revokes the new bearer on the broker before returning, so a session the device could
    // not keep is not left active.
    private suspend fun acceptLoginResponse(
        fields: StrictAuthJsonObject,
        expectedDeviceId: String,
    ): WinnsAccountResult {
        fields.requireExactly("tokenType", "bearerToken", "userId", "deviceId", "expiresAtEpochMillis")
        if (fields.string("tokenType") != "Bearer") invalidResponse()
        val bearer = fields.opaque("bearerToken", 2048)
        val userId = fields.stableId("userId", WINNS_USER_ID)
        val returnedDeviceId = fields.stableId("deviceId", WINNS_DEVICE_ID)
        val expiresAt = fields.positiveEpochMillis("expiresAtEpochMillis")
        // The broker must echo this device's id and give an expiry between one minute and 31 days
        // ahead. With now at 0, expiresAt must be above 60,000 and at most 2,678,400,000 ms.
        if (returnedDeviceId != expectedDeviceId ||
            expiresAt <= clockMillis() + 60_000L ||
            expiresAt > clockMillis() + 31L * 24L * 60L * 60L * 1000L
        ) {
            invalidResponse()
        }
        val inspection = runCatching { sessions.inspectAuthenticatedSession() }.getOrElse {
            revokeBestEffort(bearer)
            return WinnsAccountResult.Failure(storageFailure())
        }
        // A broken stored session is cleared before the new one is stored. If that clearing fails,
        // the new token is revoked and the failure is returned.
        if (inspection == WinnsAccountSessionInspection.Invalid) {
            val cleared = clearExpiredLocalSession()
            if (cleared is WinnsAccountResult.Failure) {
                revokeBestEffort(bearer)
                return cleared
            }
        }
        val existingAccount = (inspection as? WinnsAccountSessionInspection.Usable)?.account
        // Signing in as a different user first clears the previous account's artifacts, while the
        // same user keeps them.
        if (existingAccount != null && existingAccount.userId != userId) {
            val cleared = runCatching { accountArtifacts.clearAccountArtifacts() }
                .getOrDefault(false)
            if (!cleared) {
                revokeBestEffort(bearer)
                return WinnsAccountResult.Failure(storageFailure())
            }
        }
        // An exception from the store counts as false, so it also takes the revoke path.
        val stored = runCatching {
            sessions.storeAuthenticatedSession(
                WinnsAuthenticatedSession(bearer, userId, returnedDeviceId, expiresAt),
            )
        }.getOrDefault(false)
        if (stored) {
            refresher()
            return WinnsAccountResult.Success(
                WinnsAccountState.SignedIn(userId, returnedDeviceId, expiresAt),
            )
        }
        revokeBestEffort(bearer)
        return WinnsAccountResult.Failure(storageFailure())
    }

    // Clears the artifacts and then the session, attempting the second even if the first fails,
    // and calls refresher either way. It returns SignedOut only when both clears report true.
    private suspend fun clearExpiredLocalSession(): WinnsAccountResult {
        val artifactsCleared = runCatching { accountArtifacts.clearAccountArtifacts() }
            .getOrDefault(false)
        val sessionCleared = runCatching { sessions.clearAuthenticatedSession() }
            .getOrDefault(false)
        refresher()
        return if (artifactsCleared && sessionCleared) {
            WinnsAccountResult.Success(WinnsAccountState.SignedOut)
        } else {
            WinnsAccountResult.Failure(storageFailure())
        }
    }

    // Sends the sign-out request and ignores its result, because the caller already returns its
    // own failure.
    private suspend fun revokeBestEffort(bearer: String) {
        runCatching { request("DELETE", "/api/v1/auth/session", null, bearer) }
    }

    // Sends one request on the IO dispatcher and sorts the outcome. A 2xx reply with a valid body
    // is Success, and any other status with a valid body is HttpError. An AuthProtocolException
    // becomes ProtocolFailure, and any other exception, including I/O errors, becomes
    // TransportFailure.
    private suspend fun request(
        method: String,
        path: String,
        body: ByteArray?,
        bearer: String?,
    ): AuthHttpResult = withContext(Dispatchers.IO) {
        val uri = baseUri.resolve(path)
        var connection: HttpURLConnection? = null
        try {
            connection = connectionFactory(uri)
            // Plain http is allowed only for a loopback host while the development flag is on; any
            // other non-HTTPS connection is refused before connecting.
            val secure = connection is HttpsURLConnection
            val loopback = allowLoopbackHttpForDevelopment &&
                uri.scheme == "http" && BaiduBrokerClient.isLoopback(uri.host)
            if (!secure && !loopback) invalidResponse()
            // Redirects are not followed, so a 3xx reply reaches the status check below and is
            // rejected.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.doInput = true
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            bearer?.let {
                // The token is checked again before it is placed in the Authorization header.
                if (!BaiduBrokerClient.validBearer(it)) invalidResponse()
                connection.setRequestProperty("Authorization", "Bearer $it")
            }
            if (body != null) {
                // A body over 4096 bytes throws IllegalArgumentException, which ends up as
                // TransportFailure.
                require(body.size <= 4096)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // The body, capped at 4096 bytes like encodeLogin's output, is buffered rather than
                // streamed, so an error answer such as a 401 keeps its body on every host.
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            if (status in 300..399) invalidResponse()
            // Error replies are read from errorStream. When there is none, an empty stream leads
            // parseStrictAuthObject to an invalid-response failure.
            val input = if (status >= 400) connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
            else connection.inputStream
            val json = readBounded(input)
            val fields = parseStrictAuthObject(json)
            if (status in 200..299) AuthHttpResult.Success(fields)
            else AuthHttpResult.HttpError(status, fields)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (protocol: AuthProtocolException) {
            AuthHttpResult.ProtocolFailure(protocol.failure)
        } catch (_: Exception) {
            AuthHttpResult.TransportFailure
        } finally {
            // The connection is disconnected on every path, including cancellation.
            connection?.disconnect()
        }
    }

    // Builds the login JSON with no spaces. With accepted inputs the size stays far under 4096
    // bytes: at most 64 username bytes, 96 device id bytes, 768 password bytes (256 characters of
    // three bytes each) and 43 bytes of punctuation and names, or 971 in all.
    private fun encodeLogin(
        username: String,
        password: CharArray,
        deviceId: String,
    ): ByteArray {
        val output = ByteArrayOutputStream()
        output.writeAscii("{\"username\":")
        output.writeJsonString(username)
        output.writeAscii(",\"password\":")
        output.writeJsonString(password)
        output.writeAscii(",\"deviceId\":")
        output.writeJsonString(deviceId)
        output.write('}'.code)
        return output.toByteArray().also { require(it.size <= 4096) }
    }

    // Reads the whole stream in 4096-byte chunks and closes it. More than 32,768 bytes in total
    // throws, so eight full chunks pass but a ninth non-empty read is rejected.
    private fun readBounded(input: InputStream): ByteArray = input.use { source ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val count = source.read(buffer)
            if (count < 0) break
            if (count == 0) continue
            if (output.size() + count > 32_768) invalidResponse()
            output.write(buffer, 0, count)
        }
        output.toByteArray()
    }

    // The outcome of one request. Error groups the three ways a request can fail, so callers map
    // any of them with toFailure.
    private sealed interface AuthHttpResult {
        data class Success(val fields: StrictAuthJsonObject) : AuthHttpResult
        sealed interface Error : AuthHttpResult
        data class HttpError(val statusCode: Int, val fields: StrictAuthJsonObject) : Error
        data class ProtocolFailure(val failure: WinnsAccountFailure) : Error
        data object TransportFailure : Error
    }

    private fun AuthHttpResult.Error.status(): Int? = (this as? AuthHttpResult.HttpError)?.statusCode

    // Maps an error outcome to a failure. A transport failure becomes a retryable TRANSPORT
    // failure, and a protocol failure keeps the failure it carried.
    private fun AuthHttpResult.Error.toFailure(): WinnsAccountFailure = when (this) {
        // An error body that breaks the error rules is an invalid response, not an exception that
        // would skip the local clearing in logout and readAccountState.
        is AuthHttpResult.HttpError -> runCatching { decodeFailure(statusCode, fields) }.getOrElse { invalidResponseFailure() }
        is AuthHttpResult.ProtocolFailure -> failure
        AuthHttpResult.TransportFailure -> WinnsAccountFailure(
            code = WinnsAccountFailureCode.TRANSPORT,
            retryable = true,
        )
    }

    // Reads code, retryable and retryAfterSeconds from an error body and ignores any other fields.
    // Only three cases are recognised: a 401 with INVALID_CREDENTIALS or AUTH_REQUIRED, a 429 with
    // LOGIN_RATE_LIMITED, and any status of 500 or more. So a 404, or a 401 with another code,
    // becomes an invalid response.
    private fun decodeFailure(
        status: Int,
        fields: StrictAuthJsonObject,
    ): WinnsAccountFailure {
        val code = fields.optionalString("code") ?: invalidResponse()
        // A missing or non-boolean retryable counts as false.
        val retryable = fields.optionalBoolean("retryable") ?: false
        val retryAfter = fields.optionalLong("retryAfterSeconds")
        // When present, retryAfterSeconds must be between 1 and 86,400; a value of 0 or 90,000
        // makes the body invalid.
        if (retryAfter != null && retryAfter !in 1L..86_400L) invalidResponse()
        return when {
            status == 401 && code in setOf("INVALID_CREDENTIALS", "AUTH_REQUIRED") ->
                WinnsAccountFailure(WinnsAccountFailureCode.INVALID_CREDENTIALS, false)

            status == 429 && code == "LOGIN_RATE_LIMITED" ->
                WinnsAccountFailure(WinnsAccountFailureCode.RATE_LIMITED, true, retryAfter)

            // Server errors take the body's retryable flag; for example, a 503 with
            // {"code":"X","retryable":true} gives a retryable SERVICE_UNAVAILABLE.
            status >= 500 ->
                WinnsAccountFailure(WinnsAccountFailureCode.SERVICE_UNAVAILABLE, retryable)

            else -> invalidResponseFailure()
        }
    }

    private fun invalidResponse(): Nothing = throw AuthProtocolException(invalidResponseFailure())
}
