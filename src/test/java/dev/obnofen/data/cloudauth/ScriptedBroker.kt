/*
 * Provides the scripted loopback broker used by the client tests, plus shared credential constants
 * and an in-memory session store. The handler records each request, looks up the reply by method
 * and raw path, and writes it out. on installs a fixed reply, while script can hold a lambda that
 * builds a new reply on each call.
 */
package dev.obnofen.data.cloudauth

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Loopback HTTP server for the client tests: answers "METHOD /path" from a script and records each request. */
internal class ScriptedBroker : AutoCloseable {
    class Seen(val method: String, val path: String, val authorization: String?, val body: String)
    class Reply(val status: Int, val body: String, val headers: Map<String, String> = emptyMap())

    val seen = mutableListOf<Seen>()
    val script = mutableMapOf<String, () -> Reply>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val method = exchange.requestMethod
            val path = exchange.requestURI.rawPath
            seen += Seen(method, path, exchange.requestHeaders.getFirst("Authorization"), exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            // Routes are keyed on rawPath, which excludes the query. A route with no script gets a
            // 404 carrying code NOT_FOUND.
            val reply = script["$method $path"]?.invoke() ?: Reply(404, """{"code":"NOT_FOUND"}""")
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = reply.body.toByteArray()
            // An empty body is sent with length -1, meaning no body, so a 302 carrying only a
            // Location header can be scripted.
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
            exchange.close()
        }
        start()
    }
    /**
     * Declared after server so the bound port is known when this runs.
     */
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    fun on(route: String, status: Int, body: String) {
        script[route] = { Reply(status, body) }
    }

    override fun close() = server.stop(0)
}

internal const val BEARER = "bearer-0123456789abcdef0123456789abcdef"
internal const val DEVICE = "and_device_0123456789abcdef"

internal class MemorySessions(var bearer: String? = null) : WinnsAccountSessionStore {
    var stored: WinnsAuthenticatedSession? = null
    var account: WinnsAccountState.SignedIn? = null
    var clears = 0

    override fun currentBearerToken(): String? = bearer
    /**
     * Never reports Invalid: Usable when an account is stored, otherwise Absent, even if a bearer
     * was passed to the constructor.
     */
    override fun inspectAuthenticatedSession(): WinnsAccountSessionInspection =
        account?.let { WinnsAccountSessionInspection.Usable(it) } ?: WinnsAccountSessionInspection.Absent
    override fun storeAuthenticatedSession(session: WinnsAuthenticatedSession): Boolean {
        stored = session
        bearer = session.bearerTokenForStore()
        account = WinnsAccountState.SignedIn(session.userId, session.deviceId, session.expiresAtEpochMillis)
        return true
    }
    override fun clearAuthenticatedSession(): Boolean {
        // Counts clears so tests can check how often the store was cleared.
        clears++
        bearer = null
        account = null
        return true
    }
}
