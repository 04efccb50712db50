package com.caltania.winns.cloud

import android.app.Application
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.caltania.winns.backup.WinNsBackupServices
import com.caltania.winns.catalog.WinNsCatalogServices
import com.caltania.winns.runtime.CaltaniaRuntimeEngine
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import dev.obnofen.data.cloudauth.FakeAndroidKeyStore
import dev.obnofen.feature.backup.BackupAccountActionResult
import dev.obnofen.feature.backup.BaiduConnectResult
import dev.obnofen.feature.backup.WinnsLoginRequest
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubserver.baidu.BaiduNetdiskStubServer
import stubserver.broker.CloudBrokerStubServer
import stubserver.catalog.CatalogStubServer
import stubserver.catalog.DEFAULT_SEED_PATH

/**
 * The cloud stand-ins from stubs/ in this process, for a test that runs the app against them: the
 * catalog, the broker (with the save vault on its origin) and the Baidu netdisk, which accepts the
 * broker's Baidu tokens. By default on free loopback ports, with the app's own settings pointed at
 * them (the manifest meta-data CATALOG_SERVER_URL, CLOUD_BROKER_URL and BAIDU_SERVICE_ORIGIN);
 * atManifestAddresses starts them where the manifest's settings already point.
 *
 * paid = true puts a test-side front before the broker: it answers GET /api/v1/me/membership as an
 * active member with cloud use and forwards every other request to the broker; setting paid to
 * false later lets the broker's own (unpaid) answer through, as when membership lapses. Only tests
 * make a user paid; the broker stand-in never does.
 */
class CloudStandIns(var paid: Boolean = false, private val atManifestAddresses: Boolean = false) : ExternalResource() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    lateinit var catalog: CatalogStubServer
    lateinit var broker: CloudBrokerStubServer
    lateinit var netdisk: BaiduNetdiskStubServer

    /** The broker address the app is given: the broker's own, or the paid front's. */
    lateinit var brokerUrl: String
    private var front: HttpServer? = null

    /** Called with each request's path at the paid front, before it is forwarded. */
    var onFrontRequest: (String) -> Unit = {}

    override fun before() {
        FakeAndroidKeyStore.install()
        val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
            .let { info -> info.metaData ?: Bundle().also { info.metaData = it } }
        val port = { key: String -> if (atManifestAddresses) URI(metaData.getString(key)).port else 0 }
        catalog = CatalogStubServer(File(DEFAULT_SEED_PATH), port(CATALOG_URL)).start()
        broker = CloudBrokerStubServer(port = port(BROKER_URL)).start()
        netdisk = BaiduNetdiskStubServer(broker.baiduAccessTokens, port(BAIDU_ORIGIN)).start()
        brokerUrl = if (paid) paidFront(broker.baseUrl) else broker.baseUrl
        if (atManifestAddresses) return
        metaData.putString(CATALOG_URL, catalog.baseUrl)
        metaData.putString(BROKER_URL, brokerUrl)
        metaData.putString(BAIDU_ORIGIN, netdisk.origin)
    }

    override fun after() {
        front?.stop(0)
        netdisk.close()
        broker.close()
        catalog.close()
    }

    /** The app's backup services on this app, as WinNsActivity builds them. */
    fun services() = WinNsBackupServices(app, WinNsCatalogServices(app).repository, CaltaniaRuntimeEngine(app))

    /** Signs a seed user in through the app's own account client; its session is the app's. */
    fun signIn(username: String = SEED_USER, password: String = SEED_PASSWORD, services: WinNsBackupServices = services()) {
        val result = runBlocking { services.loginWinns(WinnsLoginRequest(username, password.toCharArray())) }
        check(result == BackupAccountActionResult.Acknowledged) { "sign-in of $username: $result" }
    }

    /** What the broker's OAuth callback does once the user consented: the side door, for the session the URI names. */
    fun completeBaiduConsent(authorizationUri: String) {
        val sessionId = URI(authorizationUri).rawQuery.split('&').first { it.startsWith("state=") }.removePrefix("state=")
        val status = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("${broker.baseUrl}/__stub/baidu/authorize?sessionId=$sessionId")).build(),
            HttpResponse.BodyHandlers.discarding(),
        ).statusCode()
        check(status == 200) { "consent side door answered $status" }
    }

    /** Links the signed-in user's Baidu account as the app does (its membership check included, so paid only). */
    fun linkBaidu(services: WinNsBackupServices = services()) = runBlocking {
        val started = services.beginBaiduAuthorization()
        check(started is BaiduConnectResult.OpenBrowser) { "Baidu authorization: $started" }
        completeBaiduConsent(started.request.urlForLauncher())
        check(services.resumeBaiduAuthorization() == BaiduConnectResult.Connected)
    }

    // Answers the membership status itself, as an active member, and forwards everything else; the
    // broker's origin in JSON answers (presigned object URLs) becomes the front's.
    private fun paidFront(target: String): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { front = it }
        val url = "http://127.0.0.1:${server.address.port}"
        val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).followRedirects(HttpClient.Redirect.NEVER).build()
        server.createContext("/") { exchange ->
            try {
                val uri = exchange.requestURI
                onFrontRequest(uri.rawPath)
                val bytes = exchange.requestBody.readBytes()
                val request = HttpRequest.newBuilder(URI(target + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""))).method(
                    exchange.requestMethod,
                    if (bytes.isEmpty()) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofByteArray(bytes),
                )
                exchange.requestHeaders.forEach { (name, values) -> if (name.lowercase() !in HOP_HEADERS) values.forEach { request.header(name, it) } }
                val response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
                var body = response.body()
                if (response.headers().firstValue("Content-Type").orElse("").startsWith("application/json")) {
                    body = String(body, Charsets.UTF_8).replace(target, url).toByteArray(Charsets.UTF_8)
                }
                if (paid && exchange.requestMethod == "GET" && uri.rawPath == "/api/v1/me/membership" && response.statusCode() == 200) {
                    val status = JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
                    val serverTime = Instant.parse(status.get("serverTime").asString)
                    status.addProperty("state", "ACTIVE")
                    status.addProperty("startsAt", serverTime.toString())
                    status.addProperty("expiresAt", serverTime.plus(30, ChronoUnit.DAYS).toString())
                    status.addProperty("canUseCloud", true)
                    body = status.toString().toByteArray(Charsets.UTF_8)
                }
                response.headers().map().forEach { (name, values) ->
                    if (name.lowercase() !in HOP_HEADERS + ":status") values.forEach { exchange.responseHeaders.add(name, it) }
                }
                exchange.sendResponseHeaders(response.statusCode(), if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.write(body)
            } finally {
                exchange.close()
            }
        }
        server.start()
        return url
    }

    companion object {
        const val SEED_USER = "player.one"
        const val SEED_PASSWORD = "winns-player-1"
        private const val CATALOG_URL = "com.aijiku.winns.CATALOG_SERVER_URL"
        private const val BROKER_URL = "com.aijiku.winns.CLOUD_BROKER_URL"
        private const val BAIDU_ORIGIN = "com.aijiku.winns.BAIDU_SERVICE_ORIGIN"
        private val HOP_HEADERS = setOf("connection", "content-length", "date", "expect", "from", "host", "upgrade", "via", "warning", "transfer-encoding")
    }
}
