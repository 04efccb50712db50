/*
 * Stand-in for the WinNS SaveVault API and its Aliyun OSS object store, which can't be had: a small
 * loopback HTTP server for development and tests, not part of the app (a package of its own, so a
 * release build can leave it out). One port serves both roles: /api/v1/... is the SaveVault API
 * that HttpSaveVaultApi calls, and /staging/... and /final/... are the object store that presigned
 * URLs point at. It stores what it is given: vaults, one "main" head per vault, upload intents,
 * staged objects (PUT), finalized snapshots and exports with ranged reads (GET). Presigned URLs are
 * signed with the server's own random HMAC key and checked on every object request.
 *
 * The app reaches it only in a debug build: SaveVaultNetworkPolicy.DEBUG_LOOPBACK_HTTP for the API
 * and OssEndpointSetting.debugLoopback(baseUrl) for the object store.
 *
 * The broker stand-in (stubserver.broker) serves it on its own origin, as the app expects: it hands
 * in its server, on which this one adds its paths, and the bearers it issued.
 *
 * By hand, from the project folder after mvn compile: java -cp target/classes:<kotlin-stdlib jar>:<gson jar>
 * stubserver.savevault.SaveVaultStubServerKt [--port 8081] [--bearer <32+ character token>]
 */
package stubserver.savevault

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.data.saveclient.SaveManifestEntryKind
import dev.obnofen.data.saveclient.SaveManifestFile
import dev.obnofen.data.saveclient.saveManifestWireDigest
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

const val DEFAULT_STUB_BEARER = "stub-bearer-token-for-local-save-vault"

class SaveVaultStubServer(
    port: Int = 0,
    private val bearerToken: String = DEFAULT_STUB_BEARER,
    private val saveProfileRevision: Long = 1L,
    private val clockMillis: () -> Long = System::currentTimeMillis,
    host: HttpServer? = null,
    private val acceptsBearer: (String) -> Boolean = { it == bearerToken },
) : AutoCloseable {
    private val server = host ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    private val signingKey = ByteArray(32).also(SecureRandom()::nextBytes)
    private val sequence = AtomicLong()

    private class Vault(val json: JsonObject, var headSnapshotId: String? = null, var headRevision: Long = 0L, var updatedAt: Long)
    private class Reservation(val id: String, val ordinal: Int, val file: JsonObject)
    private class Intent(val json: JsonObject, val vaultId: String, val reservations: List<Reservation>)
    private class StoredObject(val bytes: ByteArray, val versionId: String, val eTag: String)
    private class Snapshot(val json: JsonObject, val files: List<JsonObject>, val manifestSha256: String)

    private val vaults = LinkedHashMap<String, Vault>()
    private val intents = LinkedHashMap<String, Intent>()
    private val staged = HashMap<String, StoredObject>()
    private val finals = HashMap<String, StoredObject>()
    private val snapshots = LinkedHashMap<String, Snapshot>()
    private val replies = HashMap<String, Pair<Int, JsonObject>>()

    private class Reply(val status: Int, val code: String) : RuntimeException(code)

    init {
        val paths = if (host == null) listOf("/")
        else listOf("/staging", "/final", "/api/v1/me/save-service", "/api/v1/save-vaults", "/api/v1/save-upload-intents")
        paths.forEach { path ->
            server.createContext(path) { exchange ->
                try {
                    synchronized(this) { handle(exchange) }
                } catch (reply: Reply) {
                    runCatching { exchange.sendError(reply.status, reply.code) }
                } catch (error: Exception) {
                    runCatching { exchange.sendError(500, "INTERNAL") }
                } finally {
                    exchange.close()
                }
            }
        }
        if (host == null) server.start()
    }

    override fun close() = server.stop(0)

    /** Bytes stored under a finalized snapshot, for tests that check what arrived. */
    @Synchronized
    fun snapshotBytes(snapshotId: String): Map<String, ByteArray> = snapshots.getValue(snapshotId).files.associate { file ->
        file.get("relativePath").asString to finals.getValue(file.get("objectKey").asString).bytes
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        when {
            path.startsWith("/staging/") || path.startsWith("/final/") -> handleObject(exchange, path.removePrefix("/"))
            path.startsWith("/api/v1/") -> handleApi(exchange, path.removePrefix("/api/v1/").split('/'))
            else -> throw Reply(404, "NOT_FOUND")
        }
    }

    private fun handleApi(exchange: HttpExchange, segments: List<String>) {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        if (bearer == null || !acceptsBearer(bearer)) throw Reply(401, "AUTH_REQUIRED")
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().takeIf { it.isNotEmpty() }?.let { JsonParser.parseString(it.toString(Charsets.UTF_8)).asJsonObject }
        val idempotencyKey = exchange.requestHeaders.getFirst("Idempotency-Key")?.let { "$method ${exchange.requestURI.rawPath} $it" }
        idempotencyKey?.let(replies::get)?.let { (status, json) -> return exchange.sendJson(status, json) }
        val (status, json) = when {
            method == "GET" && segments == listOf("me", "save-service") -> 200 to serviceStatus()
            method == "POST" && segments == listOf("save-vaults") -> 201 to createVault(body!!)
            method == "GET" && segments.size == 3 && segments[0] == "save-vaults" && segments[2] == "heads" -> 200 to heads(vault(segments[1]))
            method == "POST" && segments.size == 3 && segments[0] == "save-vaults" && segments[2] == "upload-intents" ->
                201 to createIntent(vault(segments[1]), body!!)
            method == "POST" && segments.size == 3 && segments[0] == "save-upload-intents" && segments[2] == "credentials" ->
                200 to credentials(intent(segments[1]))
            method == "POST" && segments.size == 3 && segments[0] == "save-upload-intents" && segments[2] == "finalize" ->
                200 to finalize(intent(segments[1]), body!!)
            method == "GET" && segments.size == 3 && segments[0] == "save-vaults" && segments[2] == "snapshots" ->
                200 to snapshotPage(vault(segments[1]), query(exchange))
            method == "POST" && segments.size == 3 && segments[0] == "save-vaults" && segments[2] == "exports" ->
                201 to export(vault(segments[1]), body!!)
            else -> throw Reply(404, "NOT_FOUND")
        }
        idempotencyKey?.let { replies[it] = status to json }
        exchange.sendJson(status, json)
    }

    private fun serviceStatus(): JsonObject {
        val used = finals.values.sumOf { it.bytes.size.toLong() }
        val limit = 1L shl 30
        return obj(
            "minimumProtocolVersion" to 1, "serviceStatus" to "ENABLED",
            "quota" to obj("limitBytes" to limit, "usedBytes" to used, "reservedBytes" to 0, "availableBytes" to maxOf(0L, limit - used)),
            "capabilities" to obj(
                "createVault" to true, "upload" to true, "download" to true, "export" to true,
                "storageProvider" to "ALIYUN_OSS", "storageStatus" to "ENABLED_PRESIGNED_V4",
            ),
            "limits" to obj(
                "maxFilesPerSnapshot" to 10_000, "maxObjectBytes" to (256L shl 20), "maxSnapshotBytes" to (1L shl 30),
                "maxActiveUploadIntents" to 8, "uploadIntentTtlSeconds" to 3600, "credentialTtlSeconds" to 900,
                "downloadTicketTtlSeconds" to 900,
            ),
        )
    }

    private fun createVault(body: JsonObject): JsonObject {
        val gameId = body.get("gameId").asString
        val playerId = body.get("playerId").asString
        val group = body.get("compatibilityGroup").asString
        vaults.values.firstOrNull {
            it.json.get("gameId").asString == gameId && it.json.get("playerId").asString == playerId &&
                it.json.get("compatibilityGroup").asString == group
        }?.let { return vaultJson(it) }
        val now = clockMillis()
        val vault = Vault(
            obj(
                "vaultId" to nextId("vault"), "gameId" to gameId, "playerId" to playerId, "compatibilityGroup" to group,
                "saveProfileRevision" to saveProfileRevision, "status" to "ACTIVE", "createdAtEpochMillis" to now,
            ),
            updatedAt = now,
        )
        vaults[vault.json.get("vaultId").asString] = vault
        return vaultJson(vault)
    }

    private fun vaultJson(vault: Vault) = vault.json.deepCopy().apply {
        addProperty("revision", vault.headRevision)
        addProperty("updatedAtEpochMillis", vault.updatedAt)
    }

    private fun heads(vault: Vault) = obj(
        "vaultId" to vault.json.get("vaultId").asString,
        "vaultRevision" to vault.headRevision,
        "heads" to arr(
            obj(
                "branchName" to "main", "status" to "ACTIVE", "headSnapshotId" to vault.headSnapshotId,
                "lastKnownGoodSnapshotId" to null, "revision" to vault.headRevision,
                "updatedAtEpochMillis" to vault.updatedAt,
            ),
        ),
    )

    private fun createIntent(vault: Vault, body: JsonObject): JsonObject {
        if (body.get("branchName").asString != "main") throw Reply(404, "BRANCH_NOT_FOUND")
        if (body.get("expectedHeadRevision").asLong != vault.headRevision) throw Reply(409, "HEAD_REVISION_CONFLICT")
        val manifest = body.getAsJsonObject("manifest")
        val files = manifest.getAsJsonArray("files").map { it.asJsonObject }
        val wireFiles = files.map {
            SaveManifestFile(
                PortableRelativePath.parse(it.get("relativePath").asString),
                SaveManifestEntryKind.valueOf(it.get("kind").asString),
                it.get("sizeBytes").asLong,
                Sha256Digest.parse(it.get("sha256").asString),
            )
        }
        if (saveManifestWireDigest(1, wireFiles).value != manifest.get("manifestSha256").asString) throw Reply(400, "MANIFEST_DIGEST_MISMATCH")
        val intentId = nextId("intent")
        val reservations = files.mapIndexed { index, file -> Reservation(nextId("reservation"), index, file) }
        val json = obj(
            "intentId" to intentId, "vaultId" to vault.json.get("vaultId").asString, "reservedSnapshotId" to nextId("snapshot"),
            "status" to "RESERVED", "resultStatus" to null, "resultSnapshotId" to null, "branchName" to "main",
            "expectedHeadRevision" to vault.headRevision, "parentSnapshotId" to body.get("parentSnapshotId").nullableString(),
            "manifestSha256" to manifest.get("manifestSha256").asString,
            "totalBytes" to files.sumOf { it.get("sizeBytes").asLong }, "fileCount" to files.size,
            "expiresAtEpochMillis" to clockMillis() + 3_600_000L, "errorCode" to null,
            "objects" to JsonArray().apply {
                reservations.forEach {
                    add(
                        obj(
                            "reservationId" to it.id, "ordinal" to it.ordinal,
                            "expectedSha256" to it.file.get("sha256").asString, "expectedSizeBytes" to it.file.get("sizeBytes").asLong,
                        ),
                    )
                }
            },
        )
        intents[intentId] = Intent(json, vault.json.get("vaultId").asString, reservations)
        return json
    }

    private fun credentials(intent: Intent): JsonObject {
        val intentId = intent.json.get("intentId").asString
        val expires = minOf(clockMillis() + 900_000L, intent.json.get("expiresAtEpochMillis").asLong)
        val uploads = JsonArray()
        val allowed = JsonArray()
        intent.reservations.forEach { reservation ->
            val key = "staging/$intentId/${reservation.id}"
            val sha = reservation.file.get("sha256").asString
            val size = reservation.file.get("sizeBytes").asLong
            uploads.add(
                obj(
                    "reservationId" to reservation.id, "objectKey" to key, "method" to "PUT",
                    "url" to presign("PUT", key, expires, "content-length", null),
                    "headers" to obj(
                        "content-length" to size.toString(), "content-type" to "application/octet-stream",
                        "x-oss-object-acl" to "private", "x-oss-server-side-encryption" to "AES256",
                        "x-oss-meta-winns-sha256" to sha, "x-oss-meta-winns-reservation-id" to reservation.id,
                        "x-oss-meta-winns-intent-id" to intentId,
                    ),
                    "sha256" to sha, "sizeBytes" to size,
                ),
            )
            allowed.add(obj("reservationId" to reservation.id, "stagingObjectKey" to key, "maximumBytes" to size, "expectedSha256" to sha))
        }
        val credential = obj(
            "schemaVersion" to 1, "kind" to "OSS_V4_PRESIGNED_UPLOAD_SET", "region" to REGION, "bucket" to BUCKET,
            "intentId" to intentId, "expiresAtEpochMillis" to expires, "uploads" to uploads,
        )
        intent.json.addProperty("status", "UPLOADING")
        return obj(
            "intentId" to intentId, "provider" to "ALIYUN_OSS", "credentialType" to "ALIYUN_OSS_V4_PRESIGNED_V1",
            "opaqueCredential" to credential.toString(), "expiresAtEpochMillis" to expires, "allowedObjects" to allowed,
        )
    }

    private fun finalize(intent: Intent, body: JsonObject): JsonObject {
        val json = intent.json
        if (json.get("status").asString == "READY") return json
        val vault = vault(intent.vaultId)
        val claims = body.getAsJsonArray("objects").associate { it.asJsonObject.get("reservationId").asString to it.asJsonObject.get("stagingVersionId").asString }
        if (claims.keys != intent.reservations.map { it.id }.toSet()) throw Reply(400, "CLAIMS_MISMATCH")
        if (json.get("expectedHeadRevision").asLong != vault.headRevision) throw Reply(409, "HEAD_REVISION_CONFLICT")
        val snapshotId = json.get("reservedSnapshotId").asString
        val files = intent.reservations.map { reservation ->
            val stagedObject = staged["staging/${json.get("intentId").asString}/${reservation.id}"]
            if (stagedObject == null || stagedObject.versionId != claims[reservation.id] ||
                Sha256Digest.ofBytes(stagedObject.bytes).value != reservation.file.get("sha256").asString
            ) throw Reply(409, "OBJECT_NOT_VERIFIED")
            val objectId = nextId("object")
            val key = "final/${intent.vaultId}/$objectId"
            finals[key] = StoredObject(stagedObject.bytes, nextId("version"), "\"${Sha256Digest.ofBytes(stagedObject.bytes).value.take(32)}\"")
            reservation.file.deepCopy().apply {
                addProperty("snapshotId", snapshotId)
                addProperty("objectId", objectId)
                addProperty("objectKey", key)
            }
        }
        val now = clockMillis()
        val parent = vault.headSnapshotId
        vault.headRevision += 1
        vault.headSnapshotId = snapshotId
        vault.updatedAt = now
        snapshots[snapshotId] = Snapshot(
            obj(
                "snapshotId" to snapshotId, "vaultId" to intent.vaultId, "branchName" to "main", "status" to "READY",
                "healthStatus" to "BYTES_VERIFIED", "serverRevision" to vault.headRevision,
                "totalBytes" to json.get("totalBytes").asLong, "fileCount" to files.size,
                "parentSnapshotIds" to arr(*listOfNotNull(parent).toTypedArray()), "locked" to false,
                "retentionClass" to "STANDARD", "createdAtEpochMillis" to now, "deletedAtEpochMillis" to null,
            ),
            files,
            json.get("manifestSha256").asString,
        )
        json.addProperty("status", "READY")
        json.addProperty("resultStatus", "READY")
        json.addProperty("resultSnapshotId", snapshotId)
        return json
    }

    private fun snapshotPage(vault: Vault, query: Map<String, String>): JsonObject {
        val page = query["page"]?.toIntOrNull() ?: 0
        val size = query["size"]?.toIntOrNull() ?: 50
        // Newest first, so the current head is on the first page.
        val items = snapshots.values.filter { it.json.get("vaultId").asString == vault.json.get("vaultId").asString }.reversed()
        return obj(
            "items" to arr(*items.drop(page * size).take(size).map { it.json }.toTypedArray()),
            "page" to page, "size" to size, "totalItems" to items.size,
            "totalPages" to if (items.isEmpty()) 0 else (items.size - 1) / size + 1,
        )
    }

    private fun export(vault: Vault, body: JsonObject): JsonObject {
        val ids = body.getAsJsonArray("snapshotIds").map { it.asString }
        val chosen = ids.map { id -> snapshots[id]?.takeIf { it.json.get("vaultId").asString == vault.json.get("vaultId").asString } ?: throw Reply(404, "SNAPSHOT_NOT_FOUND") }
        val expires = clockMillis() + 900_000L
        val exportSnapshots = JsonArray()
        val files = JsonArray()
        val tickets = JsonArray()
        chosen.forEach { snapshot ->
            val snapshotId = snapshot.json.get("snapshotId").asString
            exportSnapshots.add(
                obj(
                    "snapshotId" to snapshotId, "branchName" to "main", "status" to "READY", "healthStatus" to "BYTES_VERIFIED",
                    "serverRevision" to snapshot.json.get("serverRevision").asLong, "manifestSha256" to snapshot.manifestSha256,
                    "totalBytes" to snapshot.json.get("totalBytes").asLong, "fileCount" to snapshot.files.size,
                    "parentSnapshotIds" to snapshot.json.get("parentSnapshotIds"), "sourceDeviceId" to "stub-device",
                    "createdAtEpochMillis" to snapshot.json.get("createdAtEpochMillis").asLong,
                ),
            )
            val ticketId = nextId("ticket")
            val objects = JsonArray()
            snapshot.files.forEach { file ->
                files.add(obj(*listOf("snapshotId", "relativePath", "kind", "sha256", "sizeBytes", "objectId").map { it to file.get(it) }.toTypedArray()))
                val key = file.get("objectKey").asString
                val stored = finals.getValue(key)
                val handle = obj(
                    "schemaVersion" to 1, "kind" to "OSS_V4_PRESIGNED_DOWNLOAD", "region" to REGION, "bucket" to BUCKET,
                    "objectId" to file.get("objectId").asString, "objectKey" to key, "versionId" to stored.versionId,
                    "eTag" to stored.eTag, "sha256" to file.get("sha256").asString, "sizeBytes" to file.get("sizeBytes").asLong,
                    "expiresAtEpochMillis" to expires, "method" to "GET",
                    "url" to presign("GET", key, expires, "accept-encoding;if-match", stored.versionId),
                    "headers" to obj("if-match" to stored.eTag, "accept-encoding" to "identity"),
                )
                objects.add(
                    obj(
                        "objectId" to file.get("objectId").asString, "opaqueReadHandle" to handle.toString(),
                        "sha256" to file.get("sha256").asString, "sizeBytes" to file.get("sizeBytes").asLong,
                    ),
                )
            }
            val credential = obj(
                "schemaVersion" to 1, "kind" to "OSS_V4_PRESIGNED_DOWNLOAD_SET", "region" to REGION, "bucket" to BUCKET,
                "ticketId" to ticketId, "objectCount" to snapshot.files.size, "expiresAtEpochMillis" to expires,
            )
            tickets.add(
                obj(
                    "ticketId" to ticketId, "snapshotId" to snapshotId, "provider" to "ALIYUN_OSS",
                    "credentialType" to "ALIYUN_OSS_V4_PRESIGNED_V1", "opaqueCredential" to credential.toString(),
                    "expiresAtEpochMillis" to expires, "objects" to objects,
                ),
            )
        }
        return obj(
            "exportId" to nextId("export"), "vaultId" to vault.json.get("vaultId").asString, "status" to "READY",
            "formatVersion" to 1, "gameId" to vault.json.get("gameId").asString, "playerId" to vault.json.get("playerId").asString,
            "compatibilityGroup" to vault.json.get("compatibilityGroup").asString,
            "saveProfileRevision" to vault.json.get("saveProfileRevision").asLong, "snapshotIds" to arr(*ids.toTypedArray()),
            "snapshots" to exportSnapshots, "files" to files, "downloadTickets" to tickets, "createdAtEpochMillis" to clockMillis(),
        )
    }

    private fun handleObject(exchange: HttpExchange, key: String) {
        val query = query(exchange)
        val expires = query["x-oss-expires"]?.toLongOrNull() ?: throw Reply(403, "AccessDenied")
        val expected = signature(exchange.requestMethod, key, expires, query["x-oss-additional-headers"].orEmpty(), query["versionid"])
        if (query["x-oss-signature"] != expected || expires <= clockMillis()) throw Reply(403, "AccessDenied")
        val headers = exchange.responseHeaders
        // Only PUT and GET are served, and any other method gets 405. Aliyun OSS also answers
        // methods such as HEAD and DELETE on objects.
        when (exchange.requestMethod) {
            "PUT" -> {
                if (!key.startsWith("staging/")) throw Reply(403, "AccessDenied")
                val bytes = exchange.requestBody.readBytes()
                val sha = exchange.requestHeaders.getFirst("x-oss-meta-winns-sha256")
                // This stub rejects a PUT whose body does not hash to the x-oss-meta-winns-sha256
                // header, with 400 InvalidDigest. Aliyun OSS stores x-oss-meta-* user metadata as
                // given and does not check it against the body.
                if (Sha256Digest.ofBytes(bytes).value != sha) throw Reply(400, "InvalidDigest")
                // The ETag is the first 32 hex characters of the SHA-256, in quotes. Aliyun OSS
                // gives a simple PutObject an ETag that is the MD5 of the content.
                val stored = StoredObject(bytes, nextId("version"), "\"${sha!!.take(32)}\"")
                staged[key] = stored
                headers.add("x-oss-version-id", stored.versionId)
                headers.add("ETag", stored.eTag)
                exchange.sendResponseHeaders(200, -1)
            }
            "GET" -> {
                val stored = finals[key] ?: throw Reply(404, "NoSuchKey")
                // A GET without a matching versionId query gets 404 in this stub, and one without
                // a matching If-Match header gets 412. Aliyun OSS serves the current version when
                // no versionId is given, and under HTTP an absent If-Match sets no condition.
                if (query["versionid"] != stored.versionId) throw Reply(404, "NoSuchVersion")
                if (exchange.requestHeaders.getFirst("If-Match") != stored.eTag) throw Reply(412, "PreconditionFailed")
                headers.add("x-oss-version-id", stored.versionId)
                headers.add("ETag", stored.eTag)
                // Only the closed form bytes=N-M is honoured. Open-ended (bytes=N-) and suffix
                // (bytes=-N) ranges fail the regex, and the whole object is sent with 200. Aliyun
                // OSS serves those forms as partial content.
                val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d+)").matchEntire(it) }
                if (range == null) {
                    exchange.sendResponseHeaders(200, if (stored.bytes.isEmpty()) -1 else stored.bytes.size.toLong())
                    exchange.responseBody.write(stored.bytes)
                    return
                }
                val start = range.groupValues[1].toInt()
                val end = minOf(range.groupValues[2].toInt(), stored.bytes.size - 1)
                if (start > end) throw Reply(416, "InvalidRange")
                headers.add("Content-Range", "bytes $start-$end/${stored.bytes.size}")
                exchange.sendResponseHeaders(206, (end - start + 1).toLong())
                exchange.responseBody.write(stored.bytes, start, end - start + 1)
            }
            else -> throw Reply(405, "MethodNotAllowed")
        }
    }

    /** A V4-shaped presigned URL whose signature is this server's own HMAC of method, key, expiry and headers. */
    private fun presign(method: String, key: String, expires: Long, additionalHeaders: String, versionId: String?): String {
        // Both x-oss-date and x-oss-expires carry the absolute expiry in epoch milliseconds here,
        // and handleObject compares x-oss-expires with clockMillis(). Aliyun OSS V4 differs:
        // x-oss-date is an ISO 8601 UTC timestamp, and x-oss-expires is a validity period in
        // seconds counted from that date.
        val query = listOf(
            "x-oss-signature-version" to "OSS4-HMAC-SHA256",
            "x-oss-credential" to "stub/$REGION/oss/aliyun_v4_request",
            "x-oss-date" to expires.toString(),
            "x-oss-expires" to expires.toString(),
            "x-oss-additional-headers" to additionalHeaders,
        ) + listOfNotNull(versionId?.let { "versionId" to it }) +
            ("x-oss-signature" to signature(method, key, expires, additionalHeaders, versionId))
        return "$baseUrl/$key?" + query.joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value, "UTF-8")}" }
    }

    private fun signature(method: String, key: String, expires: Long, additionalHeaders: String, versionId: String?): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
        val bytes = mac.doFinal("$method\n/$key\n$expires\n$additionalHeaders\n${versionId.orEmpty()}".toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun vault(id: String) = vaults[id] ?: throw Reply(404, "VAULT_NOT_FOUND")

    private fun intent(id: String) = intents[id] ?: throw Reply(404, "INTENT_NOT_FOUND")

    private fun nextId(kind: String) = "$kind-%06d".format(sequence.incrementAndGet())

    private fun query(exchange: HttpExchange): Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { pair ->
            val name = pair.substringBefore('=')
            java.net.URLDecoder.decode(name, "UTF-8").lowercase() to java.net.URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }

    private fun HttpExchange.sendJson(status: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        responseHeaders.add("Cache-Control", "no-store")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private fun HttpExchange.sendError(status: Int, code: String) {
        if (requestURI.rawPath.startsWith("/api/")) {
            sendJson(
                status,
                obj(
                    "code" to code, "message" to "Save vault stub: $code", "retryable" to (status >= 500 || status == 429),
                    "retryAfterSeconds" to null, "requiredAction" to null, "correlationId" to nextId("correlation"),
                ),
            )
        } else {
            // Errors outside /api/ go out with a status and no body in this stub. Aliyun OSS sends
            // an XML error body that holds Code, Message and RequestId.
            sendResponseHeaders(status, -1)
        }
    }

    private companion object {
        const val REGION = "cn-hangzhou"
        const val BUCKET = "winns-saves"

        fun obj(vararg fields: Pair<String, Any?>): JsonObject = JsonObject().apply { fields.forEach { (name, value) -> add(name, json(value)) } }

        fun arr(vararg values: Any?): JsonArray = JsonArray().apply { values.forEach { add(json(it)) } }

        fun json(value: Any?): JsonElement = when (value) {
            null -> JsonNull.INSTANCE
            is JsonElement -> value
            is String -> com.google.gson.JsonPrimitive(value)
            is Number -> com.google.gson.JsonPrimitive(value)
            is Boolean -> com.google.gson.JsonPrimitive(value)
            else -> error("Unsupported JSON value")
        }

        fun JsonElement.nullableString(): String? = if (isJsonNull) null else asString
    }
}

fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 8081
    val bearer = args.indexOf("--bearer").takeIf { it >= 0 }?.let { args[it + 1] } ?: DEFAULT_STUB_BEARER
    val server = SaveVaultStubServer(port, bearer)
    println("Save vault stub listening on ${server.baseUrl} (bearer: $bearer)")
}
