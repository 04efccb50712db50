/*
 * Stand-in for the catalog server, which can't be had: a small loopback HTTP server for
 * development and tests, not part of the app (it lives in a package of its own so that a release
 * build can leave it out). It serves the endpoints HttpCatalogNetworkClient calls from a seed
 * catalog file, and signs each release with its own ephemeral EC P-256 key, which debuggable builds
 * fetch from /api/v1/sync/key for loopback servers. Pages, searches, categories, sequence numbers
 * and digests are computed from the seed data.
 *
 * By hand, from the project folder after mvn compile: java -cp target/classes:<kotlin-stdlib jar>
 * stubserver.catalog.CatalogStubServerKt [--port 8080] [--seed stubs/stubserver/catalog/seed-catalog.json]
 */
package stubserver.catalog

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.obnofen.data.catalog.CanonicalJson
import dev.obnofen.data.catalog.ReleaseType
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.imageio.ImageIO

const val DEVELOPMENT_KEY_ID = "winns-development-ephemeral"
const val DEFAULT_SEED_PATH = "stubs/stubserver/catalog/seed-catalog.json"

class CatalogStubServer(seedFile: File, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    private val keyPair: KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()

    /** The seed with media paths made absolute against this server's address. */
    @Suppress("UNCHECKED_CAST")
    val seed: Map<String, Any?> = withAbsoluteMedia(CanonicalJson.parse(seedFile.readText()) as Map<String, Any?>)
    private val releases = mutableListOf<Release>()

    private class Release(val sequenceNumber: Long, val digest: String, val envelope: Map<String, Any?>)

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (error: Exception) {
                runCatching { exchange.send(500, mapOf("error" to error.toString())) }
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): CatalogStubServer = apply {
        publish()
        server.start()
    }

    override fun close() = server.stop(0)

    /**
     * Signs the next release of [catalog]. Every field is computed from the chain and the seed
     * unless given; tests give other values to make releases the client has to refuse.
     */
    fun publish(
        catalog: Map<String, Any?> = seed,
        sequenceNumber: Long = (releases.lastOrNull()?.sequenceNumber ?: 0L) + 1,
        previousDigest: String = releases.lastOrNull()?.digest.orEmpty(),
        expiresAtEpochMillis: Long = System.currentTimeMillis() + catalog.long("releaseValidityHours", 168) * 3_600_000L,
        signingKey: PrivateKey = keyPair.private,
    ): Map<String, Any?> {
        val tombstones = catalog.list("tombstones")
        val payload = mapOf(
            "releaseType" to ReleaseType.CATALOG.name,
            "domain" to ReleaseType.CATALOG.domain,
            "releaseId" to "catalog-$sequenceNumber",
            "sequenceNumber" to sequenceNumber,
            "previousDigest" to previousDigest,
            "issuedAtEpochMillis" to System.currentTimeMillis(),
            "expiresAtEpochMillis" to expiresAtEpochMillis,
            "catalogEntries" to catalog.list("games"),
            "runProfiles" to catalog.list("runProfiles"),
            "runtimePacks" to catalog.list("runtimePacks"),
            "tombstones" to tombstones,
            "checkpoint" to mapOf(
                "checkpointSeq" to sequenceNumber,
                "totalRevocations" to tombstones.size,
                "rootDigest" to CanonicalJson.sha256Hex(tombstones),
            ),
        )
        val payloadJson = CanonicalJson.canonicalize(payload)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(signingKey)
            update(payloadJson.toByteArray(Charsets.UTF_8))
            sign()
        }
        val envelope = mapOf(
            "schemaVersion" to 1,
            "releaseType" to ReleaseType.CATALOG.name,
            "domain" to ReleaseType.CATALOG.domain,
            "algorithm" to "ECDSA-P256-SHA256",
            "keyId" to DEVELOPMENT_KEY_ID,
            "signature" to Base64.getEncoder().encodeToString(signature),
            "payloadJson" to payloadJson,
        )
        synchronized(releases) { releases += Release(sequenceNumber, CanonicalJson.sha256Hex(payload), envelope) }
        return payload
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") return exchange.send(405, mapOf("error" to "method not allowed"))
        val path = exchange.requestURI.rawPath.trimEnd('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val games = seed.list("games")
        when {
            path == listOf("", "api", "v1", "sync", "key") -> exchange.send(200, mapOf(
                "keyId" to DEVELOPMENT_KEY_ID,
                "publicKey" to Base64.getEncoder().encodeToString(keyPair.public.encoded),
            ))
            path == listOf("", "api", "v1", "sync", "latest") -> {
                if (query["releaseType"] != null && query["releaseType"] != ReleaseType.CATALOG.name) {
                    return exchange.send(404, mapOf("error" to "unknown release type"))
                }
                // The release right after the client's sequence keeps its chain; else the newest.
                val sinceSeq = query["sinceSeq"]?.toLongOrNull() ?: 0L
                val release = synchronized(releases) {
                    releases.lastOrNull { it.sequenceNumber == sinceSeq + 1 } ?: releases.lastOrNull()
                } ?: return exchange.send(404, mapOf("error" to "no release"))
                exchange.send(200, release.envelope)
            }
            path == listOf("", "api", "v1", "catalog", "games") -> exchange.send(200, page(games, query))
            path == listOf("", "api", "v1", "catalog", "categories") ->
                exchange.send(200, games.flatMap { it.strings("genres") }.distinct())
            path.size == 6 && path.take(5) == listOf("", "api", "v1", "catalog", "games") ->
                games.firstOrNull { it["gameId"] == path[5] }?.let { exchange.send(200, it) }
                    ?: exchange.send(404, mapOf("error" to "no such game"))
            path.size == 6 && path.take(4) == listOf("", "api", "v1", "games") && path[5] == "profiles" ->
                exchange.send(200, seed.list("runProfiles").filter {
                    val id = it["canonicalGameId"].toString()
                    id == path[4] || id.endsWith(".${path[4]}")
                })
            path.size >= 3 && path[1] == "media" && path.last().endsWith(".png") -> exchange.sendImage(path.drop(2))
            else -> exchange.send(404, mapOf("error" to "not found"))
        }
    }

    /** One page of the catalog: filtered by category and search, then sorted, as the query asks. */
    private fun page(games: List<Map<String, Any?>>, query: Map<String, String>): Map<String, Any?> {
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = query["size"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val category = query["category"]?.takeIf { it.isNotBlank() && !it.equals("All", true) }
        val search = query["search"]?.trim()?.takeIf { it.isNotEmpty() }
        val matching = games.filter { game ->
            (category == null || game["category"].toString().equals(category, true) ||
                game.strings("genres").any { it.equals(category, true) }) &&
                (search == null || listOf("title", "publisher", "developer", "sourceExternalId")
                    .any { game[it]?.toString()?.contains(search, true) == true })
        }
        val sorted = when (query["sort"]) {
            "top_sellers" -> matching.sortedByDescending { it.long("totalReviews", 0) }
            "specials" -> matching.filter { it.long("discountPercent", 0) > 0 }.sortedByDescending { it.long("discountPercent", 0) }
            "newest" -> matching.sortedByDescending { it["releaseDate"]?.toString().orEmpty() }
            else -> matching
        }
        return mapOf(
            "page" to page,
            "size" to size,
            "total" to sorted.size,
            "totalPages" to (sorted.size + size - 1) / size,
            "items" to sorted.drop((page - 1) * size).take(size),
        )
    }

    /** A solid placeholder in the colour the seed gives the game whose media names this path. */
    private fun HttpExchange.sendImage(mediaPath: List<String>) {
        val url = "$baseUrl/media/${mediaPath.joinToString("/")}"
        val game = seed.list("games").firstOrNull { game ->
            url in listOf(game["coverUrl"], game["bannerUrl"]) || url in game.strings("screenshotUrls")
        } ?: return send(404, mapOf("error" to "no such media"))
        val cover = game["coverUrl"] == url
        val image = BufferedImage(if (cover) 300 else 640, if (cover) 450 else 360, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().run {
            color = Color.decode(game["coverColor"]?.toString() ?: "#607080")
            fillRect(0, 0, image.width, image.height)
            dispose()
        }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        responseHeaders.set("Content-Type", "image/png")
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private fun HttpExchange.send(status: Int, body: Any?) {
        val bytes = CanonicalJson.canonicalize(body).toByteArray(Charsets.UTF_8)
        responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    @Suppress("UNCHECKED_CAST")
    private fun withAbsoluteMedia(seed: Map<String, Any?>): Map<String, Any?> {
        fun absolute(value: Any?): Any? = (value as? String)?.takeIf { it.startsWith("/") }?.let { baseUrl + it } ?: value
        val games = seed.list("games").map { game ->
            game + listOf("coverUrl", "bannerUrl").filter { it in game }.associateWith { absolute(game[it]) } +
                ("screenshotUrls" to game.strings("screenshotUrls").map(::absolute))
        }
        return seed + ("games" to games)
    }
}

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.list(key: String): List<Map<String, Any?>> =
    (this[key] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { it as Map<String, Any?> }

private fun Map<String, Any?>.strings(key: String): List<String> = (this[key] as? List<*>).orEmpty().map { it.toString() }

private fun Map<String, Any?>.long(key: String, default: Long): Long = (this[key] as? Number)?.toLong() ?: default

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0] to it[1] }
    val server = CatalogStubServer(
        seedFile = File(options["--seed"] ?: DEFAULT_SEED_PATH),
        port = options["--port"]?.toInt() ?: 8080,
    ).start()
    println("Catalog stub server on ${server.baseUrl} (key $DEVELOPMENT_KEY_ID)")
}
