/*
 * Stand-in for the Baidu netdisk open API (xpan/pcs), which can't be had: a small loopback HTTP
 * server for development and tests, not part of the app. It keeps files and folders in memory and
 * serves the subset the data.baidu client calls: list, precreate, locateupload, superfile2 part
 * upload, create (files and folders), filemetas with dlink, ranged download behind one redirect,
 * quota and filemanager delete. Every request must carry an access_token the server was given.
 *
 * The client keeps addressing the real host names; HttpUrlConnectionBaiduTransport(serviceOrigin =
 * URI(server.origin)) sends each checked request here instead, so the host rules stay in force.
 *
 * By hand, from the project folder after mvn compile: java -cp target/classes:<kotlin-stdlib jar>:<gson jar>
 * stubserver.baidu.BaiduNetdiskStubServerKt [--port 8081] [--token <access token>]
 */
package stubserver.baidu

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class BaiduNetdiskStubServer(
    private val accessTokens: Set<String>,
    port: Int = 0,
    private val uploadHost: String = "c3.pcs.baidu.com",
    private val downloadHost: String = "d.pcs.baidu.com",
    private val cdnHost: String = "stub.baidupcs.com",
    private val quotaBytes: Long = 2L shl 40,
    appRoot: String = "/apps/WinNS",
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val origin = "http://127.0.0.1:${server.address.port}"

    private class Node(val fsId: Long, val path: String, val bytes: ByteArray?, val mtimeSeconds: Long) {
        val isDirectory get() = bytes == null
        val md5 get() = bytes?.let { hex(MessageDigest.getInstance("MD5").digest(it)) }
    }

    private class Upload(val path: String, val size: Long, val blocks: List<String>, val parts: MutableMap<Int, ByteArray> = sortedMapOf())

    private val lock = Any()
    private val nodes = linkedMapOf("/" to Node(1, "/", null, 0))
    private val uploads = mutableMapOf<String, Upload>()
    private val nextFsId = AtomicLong(100)

    init {
        // The app folder exists once the user has authorized the app.
        store(appRoot, null)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (error: Exception) {
                runCatching { exchange.sendJson(500, JsonObject().apply { addProperty("errno", 2); addProperty("errmsg", error.toString()) }) }
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): BaiduNetdiskStubServer = apply { server.start() }

    override fun close() = server.stop(0)

    /** Files and folders as stored, for tests that look behind the API. */
    fun fileBytes(path: String): ByteArray? = synchronized(lock) { nodes[path]?.bytes?.copyOf() }

    private fun handle(exchange: HttpExchange) {
        val query = parseForm(exchange.requestURI.rawQuery.orEmpty())
        val path = exchange.requestURI.rawPath
        if (query["access_token"] !in accessTokens) {
            return if (path.startsWith("/rest/") || path.startsWith("/api/")) exchange.sendJson(200, errno(-6))
            else exchange.sendBytes(401, ByteArray(0))
        }
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = exchange.requestBody.readBytes()
        val form = if (contentType.startsWith("application/x-www-form-urlencoded")) parseForm(String(body, Charsets.UTF_8)) else emptyMap()
        synchronized(lock) {
            when {
                path == "/rest/2.0/xpan/file" && query["method"] == "list" -> exchange.sendJson(200, list(query))
                path == "/rest/2.0/xpan/file" && query["method"] == "precreate" -> exchange.sendJson(200, precreate(form))
                path == "/rest/2.0/xpan/file" && query["method"] == "create" -> exchange.sendJson(200, create(form))
                path == "/rest/2.0/xpan/file" && query["method"] == "filemanager" && query["opera"] == "delete" ->
                    exchange.sendJson(200, delete(form))
                path == "/rest/2.0/xpan/multimedia" && query["method"] == "filemetas" -> exchange.sendJson(200, fileMetas(query))
                path == "/rest/2.0/pcs/file" && query["method"] == "locateupload" -> exchange.sendJson(200, locateUpload(query))
                path == "/rest/2.0/pcs/superfile2" && query["method"] == "upload" ->
                    exchange.sendJson(200, uploadPart(query, multipartFile(contentType, body)))
                path == "/api/quota" -> exchange.sendJson(200, JsonObject().apply {
                    addProperty("errno", 0)
                    addProperty("total", quotaBytes)
                    addProperty("used", nodes.values.sumOf { it.bytes?.size?.toLong() ?: 0L })
                })
                path.startsWith("/file/") -> redirectToCdn(exchange, path.removePrefix("/file/"))
                path.startsWith("/cdn/") -> sendRange(exchange, path.removePrefix("/cdn/"))
                else -> exchange.sendJson(404, errno(31066))
            }
        }
    }

    private fun list(query: Map<String, String>): JsonObject {
        val dir = query["dir"] ?: return errno(2)
        if (nodes[dir]?.isDirectory != true) return errno(-9)
        val children = nodes.values.filter { it.path != "/" && parentOf(it.path) == dir }
        // Only "time" gets its own order in this stub; any other value, "size" included, sorts by
        // full path. The real list call can also order by size.
        val ordered = when (query["order"]) {
            "time" -> children.sortedWith(compareBy<Node> { it.mtimeSeconds }.thenBy { it.path })
            else -> children.sortedBy { it.path }
        }.let { if (query["desc"] == "1") it.reversed() else it }
        val start = query["start"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 1000
        return JsonObject().apply {
            addProperty("errno", 0)
            add("list", JsonArray().apply { ordered.drop(start).take(limit).forEach { add(describe(it)) } })
        }
    }

    private fun precreate(form: Map<String, String>): JsonObject {
        val path = form["path"] ?: return errno(2)
        val size = form["size"]?.toLongOrNull() ?: return errno(2)
        val blocks = JsonParser.parseString(form["block_list"] ?: return errno(2)).asJsonArray.map { it.asString }
        if (form["isdir"] != "0" || blocks.isEmpty()) return errno(2)
        val uploadId = "stub-" + UUID.randomUUID()
        uploads[uploadId] = Upload(path, size, blocks)
        return JsonObject().apply {
            addProperty("errno", 0)
            // The stub never recognises content it already holds: return_type is always 1 and
            // block_list names every part. The real service can report a rapid upload (return_type
            // 2) and lists only the parts it still needs.
            addProperty("return_type", 1)
            addProperty("uploadid", uploadId)
            add("block_list", JsonArray().apply { blocks.indices.forEach { add(it) } })
        }
    }

    private fun locateUpload(query: Map<String, String>): JsonObject {
        if (query["uploadid"] !in uploads) return JsonObject().apply { addProperty("error_code", 31299) }
        return JsonObject().apply {
            addProperty("error_code", 0)
            addProperty("expire", 3600)
            add("servers", JsonArray().apply { add(JsonObject().apply { addProperty("server", "https://$uploadHost") }) })
            addProperty("request_id", 1)
        }
    }

    private fun uploadPart(query: Map<String, String>, bytes: ByteArray?): JsonObject {
        val upload = uploads[query["uploadid"]] ?: return errno(31299)
        val part = query["partseq"]?.toIntOrNull()?.takeIf { it in upload.blocks.indices } ?: return errno(2)
        // This stub refuses any part over 4 MiB for every token. The real service allows larger
        // parts, 16 MiB or 32 MiB, for paying members.
        if (bytes == null || bytes.size > 4 * 1024 * 1024 || query["path"] != upload.path) return errno(2)
        upload.parts[part] = bytes
        return JsonObject().apply {
            addProperty("md5", hex(MessageDigest.getInstance("MD5").digest(bytes)))
            addProperty("request_id", nextFsId.incrementAndGet())
        }
    }

    private fun create(form: Map<String, String>): JsonObject {
        val path = form["path"] ?: return errno(2)
        if (!path.startsWith("/") || path.endsWith("/")) return errno(2)
        if (form["isdir"] == "1") {
            nodes[path]?.let { existing -> return if (existing.isDirectory) describe(existing).withErrno() else errno(-8) }
            return describe(store(path, null)).withErrno()
        }
        val upload = uploads[form["uploadid"]] ?: return errno(31299)
        val blocks = JsonParser.parseString(form["block_list"] ?: return errno(2)).asJsonArray.map { it.asString }
        if (upload.path != path || blocks != upload.blocks || upload.parts.keys != blocks.indices.toSet()) return errno(31363)
        val content = upload.parts.values.fold(ByteArray(0)) { all, part -> all + part }
        val partHashes = upload.parts.values.map { hex(MessageDigest.getInstance("MD5").digest(it)) }
        if (content.size.toLong() != form["size"]?.toLongOrNull() || content.size.toLong() != upload.size || partHashes != blocks) {
            return errno(31363)
        }
        if (nodes[path]?.isDirectory == true) return errno(-8)
        uploads.remove(form["uploadid"])
        return describe(store(path, content)).withErrno()
    }

    private fun delete(form: Map<String, String>): JsonObject {
        val paths = JsonParser.parseString(form["filelist"] ?: return errno(2)).asJsonArray.map { it.asString }
        val info = JsonArray()
        paths.forEach { path ->
            val removed = nodes.remove(path) != null
            if (removed) nodes.keys.removeAll { it.startsWith("$path/") }
            info.add(JsonObject().apply { addProperty("errno", if (removed) 0 else -9); addProperty("path", path) })
        }
        return JsonObject().apply { addProperty("errno", 0); add("info", info) }
    }

    private fun fileMetas(query: Map<String, String>): JsonObject {
        val ids = JsonParser.parseString(query["fsids"] ?: return errno(2)).asJsonArray.map { it.asLong }
        return JsonObject().apply {
            addProperty("errno", 0)
            add("list", JsonArray().apply {
                ids.mapNotNull { id -> nodes.values.firstOrNull { it.fsId == id } }.forEach { node ->
                    add(describe(node).apply {
                        if (!node.isDirectory && query["dlink"] == "1") addProperty("dlink", "https://$downloadHost/file/${node.fsId}?fid=${node.fsId}")
                    })
                }
            })
        }
    }

    // The download link answers with one redirect to the CDN host, as the real service does.
    private fun redirectToCdn(exchange: HttpExchange, fsId: String) {
        if (exchange.requestHeaders.getFirst("User-Agent") != "pan.baidu.com") return exchange.sendBytes(403, ByteArray(0))
        exchange.responseHeaders.add("Location", "https://$cdnHost/cdn/$fsId?sign=${UUID.randomUUID()}")
        exchange.sendResponseHeaders(302, -1)
    }

    private fun sendRange(exchange: HttpExchange, fsId: String) {
        val bytes = nodes.values.firstOrNull { it.fsId.toString() == fsId }?.bytes ?: return exchange.sendBytes(404, ByteArray(0))
        val range = Regex("bytes=([0-9]+)-([0-9]+)").matchEntire(exchange.requestHeaders.getFirst("Range").orEmpty())
            ?: return exchange.sendBytes(200, bytes)
        val first = range.groupValues[1].toLong()
        val last = minOf(range.groupValues[2].toLong(), bytes.size - 1L)
        if (first > last) return exchange.sendBytes(416, ByteArray(0))
        exchange.responseHeaders.add("Content-Range", "bytes $first-$last/${bytes.size}")
        exchange.sendBytes(206, bytes.copyOfRange(first.toInt(), last.toInt() + 1))
    }

    private fun store(path: String, content: ByteArray?): Node {
        var parent = parentOf(path)
        val missing = mutableListOf<String>()
        while (parent != "/" && parent !in nodes) {
            missing += parent
            parent = parentOf(parent)
        }
        missing.reversed().forEach { nodes[it] = Node(nextFsId.incrementAndGet(), it, null, nowSeconds()) }
        val fsId = nodes[path]?.fsId ?: nextFsId.incrementAndGet()
        return Node(fsId, path, content, nowSeconds()).also { nodes[path] = it }
    }

    private fun describe(node: Node) = JsonObject().apply {
        addProperty("fs_id", node.fsId)
        addProperty("path", node.path)
        addProperty("server_filename", node.path.substringAfterLast('/'))
        addProperty("size", node.bytes?.size ?: 0)
        addProperty("isdir", if (node.isDirectory) 1 else 0)
        node.md5?.let { addProperty("md5", it) }
        addProperty("server_mtime", node.mtimeSeconds)
    }

    private fun JsonObject.withErrno() = apply { addProperty("errno", 0) }

    private fun errno(value: Int) = JsonObject().apply { addProperty("errno", value) }

    private fun nowSeconds() = System.currentTimeMillis() / 1000

    private fun HttpExchange.sendJson(status: Int, json: JsonObject) {
        responseHeaders.add("Content-Type", "application/json")
        sendBytes(status, json.toString().toByteArray(Charsets.UTF_8))
    }

    private fun HttpExchange.sendBytes(status: Int, bytes: ByteArray) {
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }

    private companion object {
        fun parentOf(path: String) = path.substringBeforeLast('/').ifEmpty { "/" }

        fun parseForm(raw: String): Map<String, String> = raw.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

        // The single "file" part of a multipart/form-data body.
        fun multipartFile(contentType: String, body: ByteArray): ByteArray? {
            val boundary = contentType.substringAfter("boundary=", "").ifEmpty { return null }
            val text = String(body, Charsets.ISO_8859_1)
            val headerEnd = text.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return null
            if (!text.substring(0, headerEnd).contains("name=\"file\"")) return null
            val end = text.lastIndexOf("\r\n--$boundary--").takeIf { it > headerEnd } ?: return null
            return body.copyOfRange(headerEnd + 4, end)
        }

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}

fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 8081
    val token = args.indexOf("--token").takeIf { it >= 0 }?.let { args[it + 1] } ?: "stub-access-token"
    val server = BaiduNetdiskStubServer(setOf(token), port).start()
    println("Baidu netdisk stand-in at ${server.origin} (access_token $token); Ctrl-C stops it")
}
