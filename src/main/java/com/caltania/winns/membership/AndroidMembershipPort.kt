/*
 * Implements the membership port as JSON calls over HttpURLConnection to the configured broker
 * base URL, taking identity and bearer token from the session store. Each public operation builds
 * a path and hands it to request, which runs on the IO dispatcher and returns the bounded response
 * text for MembershipJson to parse. request records the account scope and token at the start and
 * checks them again before the body is sent and after the response is read. If the account changes
 * mid-call, the call fails with ACCOUNT_CHANGED rather than returning data for another account.
 */
package com.caltania.winns.membership

import android.content.Context
import com.caltania.winns.backup.loadCloudBrokerConfig
import dev.obnofen.core.domain.MembershipCatalog
import dev.obnofen.core.domain.MembershipEntitlement
import dev.obnofen.core.domain.MembershipException
import dev.obnofen.core.domain.MembershipOrder
import dev.obnofen.core.domain.MembershipPort
import dev.obnofen.core.domain.MembershipState
import dev.obnofen.data.cloudauth.AndroidWinnsBearerSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.UUID

class AndroidMembershipPort(context: Context) : MembershipPort {
    private val app = context.applicationContext
    private val sessions = AndroidWinnsBearerSessionStore(app)
    val accountGeneration get() = sessions.sessionRevision

    // Hex SHA-256 over the signed-in identity and session revision; null when signed out.
    override fun accountScope(): String? = sessions.currentAccountState()?.let {
        // The NUL separators keep fields from merging, so userId "ab" with deviceId "c" hashes
        // differently from "a" with "bc". A new expiry or revision gives a new scope even for the
        // same user.
        MessageDigest.getInstance("SHA-256")
            .digest("${it.userId}\u0000${it.deviceId}\u0000${it.expiresAtEpochMillis}\u0000${sessions.sessionRevision.value}".toByteArray())
            .joinToString("") { b -> "%02x".format(b) }
    }

    /**
     * Each revision emission recomputes the scope. distinctUntilChanged drops repeats, so
     * collectors see only real scope changes.
     */
    override fun accountScopeChanges(): Flow<String?> =
        sessions.sessionRevision.map { accountScope() }.distinctUntilChanged().flowOn(Dispatchers.IO)

    /**
     * Sent without a token, so plans load while signed out.
     */
    override suspend fun catalog(): MembershipCatalog =
        MembershipJson.catalog(JSONObject(request("GET", "/api/v1/membership/plans", authenticated = false)))

    override suspend fun current(): MembershipEntitlement {
        // Signed-out users get a SIGNED_OUT entitlement without any network call.
        if (accountScope() == null) {
            return MembershipEntitlement(
                state = MembershipState.SIGNED_OUT,
            )
        }
        // The session can disappear between the two reads, which yields AUTH_REQUIRED.
        val expectedUser = sessions.currentAccountState()?.userId ?: throw MembershipException("AUTH_REQUIRED")
        return MembershipJson.entitlement(JSONObject(request("GET", "/api/v1/me/membership"))).also {
            // The response must belong to the user captured before the request.
            if (it.userId != expectedUser) throw MembershipException("ACCOUNT_CHANGED")
        }
    }
    override suspend fun orders(): List<MembershipOrder> {
        val array = JSONArray(request("GET", "/api/v1/me/membership/orders"))
        // Lists longer than 1000 fail with IllegalArgumentException before any order is parsed.
        require(array.length() <= 1_000)
        return (0 until array.length()).map { index -> MembershipJson.order(array.getJSONObject(index)) }
    }
    override suspend fun createOrder(planId: String, channel: String, termsVersion: String, requestId: String): MembershipOrder {
        // A malformed requestId throws before any network work. The same id goes in the body and
        // the Idempotency-Key header.
        UUID.fromString(requestId)
        return MembershipJson.order(JSONObject(request("POST", "/api/v1/me/membership/orders", JSONObject()
            .put("planId", planId)
            .put("channel", channel)
            .put("termsVersion", termsVersion)
            .put("requestId", requestId), requestId = requestId)))
    }
    override suspend fun refreshOrder(orderId: String): MembershipOrder =
        MembershipJson.order(JSONObject(request("GET", "/api/v1/me/membership/orders/${safeId(orderId)}")))
    override suspend fun cancelOrder(orderId: String): MembershipOrder =
        MembershipJson.order(JSONObject(request("POST", "/api/v1/me/membership/orders/${safeId(orderId)}/cancel", JSONObject())))

    private fun safeId(value: String): String {
        // The lambda throws instead of returning a message, so a non-matching id raises
        // MembershipException. "ord_42" passes, while "a/b" or "" fails, which keeps extra path
        // segments out of the URL.
        require(Regex("[A-Za-z0-9_-]{1,128}").matches(value)) { throw MembershipException("INVALID_RESPONSE") }
        return value
    }

    private suspend fun request(method: String, path: String, body: JSONObject? = null, authenticated: Boolean = true, requestId: String? = null): String =
        withContext(Dispatchers.IO) {
            val config = loadCloudBrokerConfig(app) ?: throw MembershipException("NOT_CONFIGURED")
            val scope = accountScope()
            // Unauthenticated calls carry no token, so checkSession compares only the scope.
            val token = if (authenticated) sessions.currentBearerToken() ?: throw MembershipException("AUTH_REQUIRED") else null
            // Aborts when the signed-in account or bearer token changed since the request started.
            fun checkSession() {
                if (scope != accountScope() || authenticated && token != sessions.currentBearerToken()) {
                    throw MembershipException("ACCOUNT_CHANGED")
                }
            }
            checkSession()
            val connection = URI("${config.baseUrl}$path").toURL().openConnection() as HttpURLConnection
            try {
                // A 3xx response is treated as a failure and is not re-sent with the Authorization
                // header.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.requestMethod = method
                connection.setRequestProperty("Accept", "application/json")
                token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                requestId?.let { connection.setRequestProperty("Idempotency-Key", it) }
                if (body != null) {
                    val bytes = body.toString().toByteArray(Charsets.UTF_8)
                    // Bodies over 4096 UTF-8 bytes are rejected before anything is written.
                    require(bytes.size <= 4_096)
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.setFixedLengthStreamingMode(bytes.size)
                    // Checked again just before the body leaves, because the session may have
                    // changed since the setup above.
                    checkSession()
                    connection.outputStream.use { it.write(bytes) }
                }
                val status = connection.responseCode
                // errorStream can be null, which leaves an empty response for failureCode.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val response = stream?.use { MembershipJson.readBounded(it) }.orEmpty()
                // Checked after the read so a response for a replaced session is never returned.
                checkSession()
                if (status !in 200..299) throw MembershipException(MembershipJson.failureCode(status, response))
                response
            } catch (e: IOException) {
                // Connection and stream IOExceptions all map to this single code.
                throw MembershipException("NETWORK_UNAVAILABLE")
            } finally {
                // Runs on success and on every failure.
                connection.disconnect()
            }
        }
}
