/*
 * Stand-in for the winNS cloud broker, which can't be had: a small loopback HTTP server for
 * development and tests, not part of the app. It serves on one origin what the app's clients call
 * there (WinnsAccountSessionClient, BaiduBrokerClient, AndroidMembershipPort, AndroidSupportReportPort,
 * HttpSaveVaultApi): password sessions for the users of its seed file, the session check and
 * sign-out; Baidu linking (capability, OAuth sessions, access-token leases, unlink); membership
 * plans, status and orders; support reports; and the save-vault API with its object store, whose
 * handlers SaveVaultStubServer adds to this server, accepting the bearers issued here.
 *
 * Sign-in and payment are plain stand-ins. Membership is a purchase check: every user is INACTIVE
 * without cloud use, an order stays unpaid until it is cancelled or expires, and checkout keeps its
 * own host (pay.example), which nothing here answers. Baidu's consent page is not rebuilt either:
 * GET /__stub/baidu/authorize?sessionId=<id> does what the broker's OAuth callback would, completing
 * that session with an access token put in baiduAccessTokens, the set BaiduNetdiskStubServer accepts.
 *
 * The stand-ins together (catalog, broker with save vault, netdisk), from the project folder:
 * mvn -q compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=stubserver.broker.CloudBrokerStubServerKt
 * [-Dexec.args="--catalog-port 8080 --port 8081 --netdisk-port 8082"]
 */
package stubserver.broker

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import stubserver.baidu.BaiduNetdiskStubServer
import stubserver.catalog.CatalogStubServer
import stubserver.catalog.DEFAULT_SEED_PATH
import stubserver.savevault.SaveVaultStubServer

const val DEFAULT_BROKER_SEED_PATH = "stubs/stubserver/broker/seed-broker.json"

class CloudBrokerStubServer(
    seedFile: File = File(DEFAULT_BROKER_SEED_PATH),
    port: Int = 0,
    private val sessionTtlMillis: Long = 7L * 24 * 3600 * 1000,
    private val clockMillis: () -> Long = System::currentTimeMillis,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    /** Baidu access tokens issued here and not revoked; hand this set to BaiduNetdiskStubServer. */
    val baiduAccessTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val seed = JsonParser.parseString(seedFile.readText()).asJsonObject
    private val passwords = seed.getAsJsonArray("users").associate { user ->
        user.asJsonObject.let { it.get("username").asString to (it.get("password").asString to it.get("userId").asString) }
    }
    private val membership = seed.getAsJsonObject("membership")
    private val random = SecureRandom()

    private class Session(val userId: String, val deviceId: String, val expiresAt: Long)
    private class BaiduLink(val accountOpaqueId: String, var accessToken: String, var expiresAt: Long)
    private class OAuthSession(val id: String, val userId: String, val expiresAt: Long, var status: String = "PENDING")
    private class Report(val userId: String, val requestId: String, val json: JsonObject)

    private val sessions = HashMap<String, Session>()
    private val failedLogins = HashMap<String, MutableList<Long>>()
    private val baiduLinks = HashMap<String, BaiduLink>()
    private val oauthSessions = HashMap<String, OAuthSession>()
    private val orders = LinkedHashMap<String, Pair<String, JsonObject>>()
    private val orderKeys = HashMap<String, String>()
    private val reports = LinkedHashMap<String, Report>()

    private class Reply(val status: Int, val code: String, val retryAfterSeconds: Long? = null) : RuntimeException(code)

    /** The save vault served on this origin, for tests that look behind its API. */
    val saveVault = SaveVaultStubServer(host = server, clockMillis = clockMillis, acceptsBearer = { bearer ->
        synchronized(this) { sessions[bearer]?.takeIf { it.expiresAt > clockMillis() } != null }
    })

    init {
        server.createContext("/") { exchange ->
            try {
                val (status, json) = synchronized(this) { handle(exchange) }
                exchange.sendJson(status, json)
            } catch (reply: Reply) {
                runCatching {
                    exchange.sendJson(reply.status, obj("code" to reply.code, "retryAfterSeconds" to reply.retryAfterSeconds).apply {
                        if (reply.retryAfterSeconds == null) remove("retryAfterSeconds")
                    })
                }
            } catch (error: Exception) {
                runCatching { exchange.sendJson(500, obj("code" to "INTERNAL", "retryable" to true)) }
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): CloudBrokerStubServer = apply { server.start() }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange): Pair<Int, JsonElement> {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val body = exchange.requestBody.readBytes().takeIf { it.isNotEmpty() }?.let { JsonParser.parseString(it.toString(Charsets.UTF_8)) }
        if (method == "GET" && path == "/__stub/baidu/authorize") return 200 to completeConsent(query(exchange)["sessionId"])
        if (method == "POST" && path == "/api/v1/auth/password/sessions") return 201 to signIn(body!!.asJsonObject)
        if (method == "GET" && path == "/api/v1/membership/plans") return 200 to membership
        val segments = path.removePrefix("/api/v1/").split('/')
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val session = sessions[bearer]?.takeIf { it.expiresAt > clockMillis() } ?: throw Reply(401, "AUTH_REQUIRED")
        val user = session.userId
        return when {
            path == "/api/v1/auth/session" && method == "GET" ->
                200 to obj("userId" to user, "deviceId" to session.deviceId, "expiresAtEpochMillis" to session.expiresAt)
            path == "/api/v1/auth/session" && method == "DELETE" -> 200 to obj("status" to "SIGNED_OUT").also { sessions.remove(bearer) }
            segments.take(3) == listOf("me", "archive-providers", "baidu") -> baidu(method, segments.drop(3), user)
            path == "/api/v1/me/membership" && method == "GET" -> 200 to obj(
                "userId" to user, "state" to "INACTIVE", "serverTime" to now(), "startsAt" to null, "expiresAt" to null,
                "lifetime" to false, "revision" to 1, "canUseCloud" to false,
            )
            segments.take(3) == listOf("me", "membership", "orders") ->
                membershipOrders(method, segments.drop(3), user, body?.asJsonObject, exchange.requestHeaders.getFirst("Idempotency-Key"))
            segments.take(2) == listOf("support", "reports") -> supportReports(method, segments.drop(2), user, body?.asJsonObject)
            else -> throw Reply(404, "NOT_FOUND")
        }
    }

    private fun signIn(body: JsonObject): JsonObject {
        val username = body.get("username").asString
        val deviceId = body.get("deviceId").asString
        val now = clockMillis()
        val failures = failedLogins.getOrPut(username) { mutableListOf() }.apply { removeAll { it <= now - LOGIN_WINDOW_MILLIS } }
        if (failures.size >= MAX_FAILED_LOGINS) {
            throw Reply(429, "LOGIN_RATE_LIMITED", maxOf(1L, (failures.first() + LOGIN_WINDOW_MILLIS - now + 999) / 1000))
        }
        val userId = passwords[username]?.takeIf { it.first == body.get("password").asString }?.second
            ?: throw Reply(401, "INVALID_CREDENTIALS").also { failures += now }
        failures.clear()
        val bearer = "wnb_" + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        val session = Session(userId, deviceId, now + sessionTtlMillis)
        sessions[bearer] = session
        return obj(
            "tokenType" to "Bearer", "bearerToken" to bearer, "userId" to userId, "deviceId" to deviceId,
            "expiresAtEpochMillis" to session.expiresAt,
        )
    }

    private fun baidu(method: String, rest: List<String>, user: String): Pair<Int, JsonObject> {
        val link = baiduLinks[user]
        return when {
            rest.isEmpty() && method == "GET" -> 200 to obj(
                "provider" to "BAIDU_NETDISK", "enabled" to true, "status" to "ENABLED", "authorizationMode" to "SERVER_OAUTH_BROKER",
                "connected" to (link != null), "accountOpaqueId" to link?.accountOpaqueId,
            )
            rest.isEmpty() && method == "DELETE" -> {
                baiduLinks.remove(user)?.let { baiduAccessTokens.remove(it.accessToken) }
                200 to obj("provider" to "BAIDU_NETDISK", "status" to "UNLINKED")
            }
            rest == listOf("oauth-sessions") && method == "POST" -> {
                val session = OAuthSession("oauth-" + hex(ByteArray(12).also(random::nextBytes)), user, clockMillis() + 600_000L)
                oauthSessions[session.id] = session
                println("Baidu consent pending: GET $baseUrl/__stub/baidu/authorize?sessionId=${session.id}")
                201 to obj(
                    "sessionId" to session.id, "status" to "PENDING", "expiresAtEpochMillis" to session.expiresAt,
                    "authorizationUri" to "https://openapi.baidu.com/oauth/2.0/authorize?response_type=code&scope=basic,netdisk&state=${session.id}",
                )
            }
            rest.size == 2 && rest[0] == "oauth-sessions" -> {
                val session = oauthSessions[rest[1]]?.takeIf { it.userId == user } ?: throw Reply(404, "OAUTH_SESSION_NOT_FOUND")
                if (session.status == "PENDING" && session.expiresAt <= clockMillis()) session.status = "EXPIRED"
                if (method == "DELETE") {
                    val status = when (session.status) {
                        "PENDING" -> "CANCELLED".also { session.status = "CANCELLED" }
                        "COMPLETED" -> "ACCOUNT_CONNECTED"
                        else -> "ALREADY_TERMINAL"
                    }
                    return 200 to obj("provider" to "BAIDU_NETDISK", "sessionId" to session.id, "status" to status)
                }
                // A completed session whose link was undone since cannot hand out its token again.
                if (session.status == "COMPLETED" && link == null) throw Reply(409, "OAUTH_SESSION_REPLAYED")
                val completed = session.status == "COMPLETED"
                200 to obj(
                    "sessionId" to session.id, "status" to if (session.status == "CANCELLED") "EXPIRED" else session.status,
                    "accessToken" to link?.accessToken?.takeIf { completed },
                    "expiresAtEpochMillis" to if (completed) link!!.expiresAt else session.expiresAt,
                    "accountOpaqueId" to link?.accountOpaqueId?.takeIf { completed }, "failureCode" to null,
                )
            }
            rest == listOf("access-token-leases") && method == "POST" -> {
                link ?: throw Reply(403, "BAIDU_ACCOUNT_NOT_CONNECTED")
                if (link.expiresAt <= clockMillis() + 60_000L) issueBaiduToken(link)
                200 to obj("accessToken" to link.accessToken, "expiresAtEpochMillis" to link.expiresAt, "accountOpaqueId" to link.accountOpaqueId)
            }
            else -> throw Reply(404, "NOT_FOUND")
        }
    }

    /** The side door: what the broker's OAuth callback does once the user consented on Baidu's page. */
    private fun completeConsent(sessionId: String?): JsonObject {
        val session = oauthSessions[sessionId] ?: throw Reply(404, "OAUTH_SESSION_NOT_FOUND")
        if (session.status != "PENDING" || session.expiresAt <= clockMillis()) throw Reply(409, "OAUTH_SESSION_NOT_PENDING")
        val account = "baidu-" + hex(MessageDigest.getInstance("SHA-256").digest(session.userId.toByteArray())).take(24)
        val link = baiduLinks.getOrPut(session.userId) { BaiduLink(account, "", 0L) }
        issueBaiduToken(link)
        session.status = "COMPLETED"
        return obj("sessionId" to session.id, "status" to session.status, "accountOpaqueId" to link.accountOpaqueId)
    }

    private fun issueBaiduToken(link: BaiduLink) {
        baiduAccessTokens.remove(link.accessToken)
        link.accessToken = "stub-baidu-at-" + hex(ByteArray(16).also(random::nextBytes))
        link.expiresAt = clockMillis() + 30L * 24 * 3600 * 1000
        baiduAccessTokens += link.accessToken
    }

    private fun membershipOrders(method: String, rest: List<String>, user: String, body: JsonObject?, key: String?): Pair<Int, JsonElement> {
        val mine = orders.values.filter { it.first == user }.map { it.second.expireIfDue() }
        if (rest.isEmpty() && method == "GET") return 200 to JsonArray().apply { mine.reversed().forEach(::add) }
        if (rest.isEmpty() && method == "POST") {
            key ?: throw Reply(400, "IDEMPOTENCY_KEY_REQUIRED")
            orderKeys["$user $key"]?.let { return 200 to orders.getValue(it).second }
            val plan = membership.getAsJsonArray("plans").map { it.asJsonObject }.firstOrNull { it.get("id").asString == body!!.get("planId").asString }
                ?: throw Reply(409, "PLAN_UNAVAILABLE")
            if (body!!.get("termsVersion").asString != membership.get("termsVersion").asString) throw Reply(409, "TERMS_CHANGED")
            if (membership.getAsJsonArray("channels").none { it.asString == body.get("channel").asString }) throw Reply(409, "PAYMENT_UNAVAILABLE")
            val id = "ord_" + hex(ByteArray(8).also(random::nextBytes))
            val now = clockMillis()
            val order = obj(
                "id" to id, "planId" to plan.get("id").asString, "amountMinor" to plan.get("amountMinor").asLong,
                "currency" to plan.get("currency").asString, "status" to "PENDING_PAYMENT", "createdAt" to Instant.ofEpochMilli(now).toString(),
                "expiresAt" to Instant.ofEpochMilli(now + 1_800_000L).toString(),
                "checkoutUrl" to "https://pay.example/api/v1/membership/checkout/$id",
            )
            orders[id] = user to order
            orderKeys["$user $key"] = id
            return 201 to order
        }
        val order = orders[rest[0]]?.takeIf { it.first == user }?.second?.expireIfDue() ?: throw Reply(404, "ORDER_NOT_FOUND")
        return when {
            rest.size == 1 && method == "GET" -> 200 to order
            rest.size == 2 && rest[1] == "cancel" && method == "POST" -> {
                when (order.get("status").asString) {
                    "PENDING_PAYMENT" -> order.addProperty("status", "CANCELLED")
                    "CANCELLED" -> Unit
                    else -> throw Reply(409, "ORDER_NOT_CANCELLABLE")
                }
                200 to order
            }
            else -> throw Reply(404, "NOT_FOUND")
        }
    }

    private fun JsonObject.expireIfDue() = apply {
        if (get("status").asString == "PENDING_PAYMENT" && Instant.parse(get("expiresAt").asString).toEpochMilli() <= clockMillis()) {
            addProperty("status", "EXPIRED")
        }
    }

    private fun supportReports(method: String, rest: List<String>, user: String, body: JsonObject?): Pair<Int, JsonElement> {
        if (rest.isEmpty() && method == "GET") {
            return 200 to JsonArray().apply { reports.values.filter { it.userId == user }.reversed().forEach { add(receipt(it.json)) } }
        }
        if (rest.isEmpty() && method == "POST") {
            body!!
            if (body.get("schemaVersion")?.asInt != 2 || body.get("consentVersion")?.asString != "support-v2") throw Reply(400, "UNSUPPORTED_SCHEMA")
            val requestId = body.get("requestId").asString
            reports.values.firstOrNull { it.userId == user && it.requestId == requestId }?.let { return 200 to receipt(it.json) }
            val attachments = JsonArray()
            body.getAsJsonArray("attachments").map { it.asJsonObject }.forEach { item ->
                val bytes = runCatching { Base64.getDecoder().decode(item.get("contentBase64").asString) }.getOrNull()
                val sha = bytes?.let { hex(MessageDigest.getInstance("SHA-256").digest(it)) }
                if (sha == null || !sha.equals(item.get("sha256").asString, ignoreCase = true)) throw Reply(400, "INVALID_ATTACHMENT")
                attachments.add(obj(*listOf("id", "kind", "mimeType").map { it to item.get(it).asString }.toTypedArray(), "sizeBytes" to bytes.size, "sha256" to sha))
            }
            val created = clockMillis()
            val json = obj(
                "id" to UUID.randomUUID().toString(), "status" to "RECEIVED", "createdAt" to Instant.ofEpochMilli(created).toString(),
                "expiresAt" to Instant.ofEpochMilli(created + 90L * 24 * 3600 * 1000).toString(),
                "category" to body.get("category").asString, "description" to body.get("description").asString,
                "reproduction" to body.get("reproduction").asString, "diagnostics" to body.getAsJsonObject("diagnostics"),
                "runtimeContext" to body.getAsJsonObject("runtimeContext"), "attachments" to attachments, "replies" to JsonArray(),
            )
            reports[json.get("id").asString] = Report(user, requestId, json)
            return 201 to receipt(json)
        }
        val report = reports[rest[0]]?.takeIf { it.userId == user && rest.size == 1 } ?: throw Reply(404, "REPORT_NOT_FOUND")
        return when (method) {
            "GET" -> 200 to report.json
            "DELETE" -> 200 to receipt(reports.remove(rest[0])!!.json).apply { addProperty("status", "WITHDRAWN") }
            else -> throw Reply(405, "METHOD_NOT_ALLOWED")
        }
    }

    private fun receipt(json: JsonObject) = obj(*listOf("id", "status", "createdAt", "expiresAt").map { it to json.get(it) }.toTypedArray())

    private fun now() = Instant.ofEpochMilli(clockMillis()).toString()

    private fun query(exchange: HttpExchange): Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun HttpExchange.sendJson(status: Int, json: JsonElement) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        responseHeaders.add("Cache-Control", "no-store")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private companion object {
        const val MAX_FAILED_LOGINS = 5
        const val LOGIN_WINDOW_MILLIS = 15L * 60 * 1000

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        fun obj(vararg fields: Pair<String, Any?>): JsonObject = JsonObject().apply {
            fields.forEach { (name, value) ->
                add(name, when (value) {
                    null -> JsonNull.INSTANCE
                    is JsonElement -> value
                    is String -> JsonPrimitive(value)
                    is Number -> JsonPrimitive(value)
                    is Boolean -> JsonPrimitive(value)
                    else -> error("Unsupported JSON value")
                })
            }
        }
    }
}

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0] to it[1] }
    val catalog = CatalogStubServer(File(options["--catalog-seed"] ?: DEFAULT_SEED_PATH), options["--catalog-port"]?.toInt() ?: 8080).start()
    val broker = CloudBrokerStubServer(File(options["--seed"] ?: DEFAULT_BROKER_SEED_PATH), options["--port"]?.toInt() ?: 8081).start()
    val netdisk = BaiduNetdiskStubServer(broker.baiduAccessTokens, options["--netdisk-port"]?.toInt() ?: 8082).start()
    println("Catalog stub on ${catalog.baseUrl}, cloud broker stub (with save vault) on ${broker.baseUrl}, Baidu netdisk stub on ${netdisk.origin}")
}
