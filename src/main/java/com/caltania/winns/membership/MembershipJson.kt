package com.caltania.winns.membership

import dev.obnofen.core.domain.MembershipCatalog
import dev.obnofen.core.domain.MembershipEntitlement
import dev.obnofen.core.domain.MembershipException
import dev.obnofen.core.domain.MembershipOrder
import dev.obnofen.core.domain.MembershipPlan
import dev.obnofen.core.domain.MembershipState
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.time.Instant

/**
 * Reads the broker's membership answers: plans, the entitlement and orders. Times are ISO-8601
 * instants; a missing required field throws JSONException.
 */
internal object MembershipJson {
    private const val MAX_RESPONSE_BYTES = 1024 * 1024
    private val ERROR_CODE = Regex("[A-Z][A-Z0-9_]{0,63}")

    fun catalog(json: JSONObject): MembershipCatalog {
        val channels = json.getJSONArray("channels")
        val plans = json.getJSONArray("plans")
        return MembershipCatalog(
            version = json.getString("version"),
            termsVersion = json.getString("termsVersion"),
            checkoutAvailable = json.optBoolean("checkoutAvailable", false),
            channels = (0 until channels.length()).map { channels.getString(it) },
            plans = (0 until plans.length()).map { index ->
                val plan = plans.getJSONObject(index)
                MembershipPlan(
                    id = plan.getString("id"),
                    amountMinor = plan.getLong("amountMinor"),
                    currency = plan.getString("currency"),
                    period = plan.getString("period"),
                )
            },
        )
    }

    fun entitlement(json: JSONObject): MembershipEntitlement = MembershipEntitlement(
        userId = json.optStringOrNull("userId"),
        // An unknown state never grants anything.
        state = runCatching { MembershipState.valueOf(json.getString("state")) }.getOrDefault(MembershipState.UNAVAILABLE),
        serverTime = json.optInstant("serverTime"),
        startsAt = json.optInstant("startsAt"),
        expiresAt = json.optInstant("expiresAt"),
        lifetime = json.optBoolean("lifetime", false),
        revision = json.optLong("revision", 0L),
        canUseCloud = json.optBoolean("canUseCloud", false),
    )

    fun order(json: JSONObject): MembershipOrder = MembershipOrder(
        id = json.getString("id"),
        planId = json.getString("planId"),
        amountMinor = json.getLong("amountMinor"),
        currency = json.getString("currency"),
        status = json.getString("status"),
        createdAt = Instant.parse(json.getString("createdAt")),
        expiresAt = json.optInstant("expiresAt"),
        checkoutUrl = json.optStringOrNull("checkoutUrl"),
    )

    /** Reads the whole body as UTF-8; a body over 1 MiB is refused. */
    fun readBounded(input: InputStream): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (output.size() + read > MAX_RESPONSE_BYTES) throw MembershipException("INVALID_RESPONSE")
            output.write(buffer, 0, read)
        }
        return output.toString(Charsets.UTF_8.name())
    }

    /** The broker's error code from an error body, else one derived from the HTTP status. */
    fun failureCode(status: Int, body: String): String {
        val code = runCatching { JSONObject(body).optString("code") }.getOrNull()
        if (code != null && ERROR_CODE.matches(code)) return code
        return if (status == 401) "AUTH_REQUIRED" else "SERVICE_UNAVAILABLE"
    }

    private fun JSONObject.optStringOrNull(name: String): String? =
        if (isNull(name)) null else getString(name)

    private fun JSONObject.optInstant(name: String): Instant? = optStringOrNull(name)?.let(Instant::parse)
}
