package dev.obnofen.data.catalog

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.security.PublicKey

/**
 * Plain HttpURLConnection network client for the catalog API.
 *
 * Implements [CatalogNetworkClient] and tries each configured base URL in turn,
 * falling through to the next one on any failure.
 * For loopback hosts it can fetch and trust the development signing key.
 */
internal class HttpCatalogNetworkClient(
    baseUrls: List<String>,
    private val trustedKeys: MutableMap<String, PublicKey>,
    private val allowLoopbackDevelopmentKey: Boolean,
) : CatalogNetworkClient {

    private val baseUrls: List<String> = baseUrls
        .map { it.trimEnd('/') }
        .filter { it.isNotBlank() }
        .distinct()
    /**
     * Holds the loopback bases whose key fetch has already been attempted. A base is added before
     * its fetch, so a fetch that fails or yields no usable key is not retried later.
     */
    private val loadedDevelopmentKeys = mutableSetOf<String>()

    /**
     * Returns the envelope from the first base that answers 200 with a JSON object. It returns
     * null when the list is empty or every base failed.
     */
    override suspend fun fetchLatest(sinceSeq: Long): ReleaseEnvelope? {
        for (base in baseUrls) {
            try {
                // The key fetch runs inside the try, so if it throws, the sync call for this base
                // is skipped and the loop moves to the next base.
                if (allowLoopbackDevelopmentKey && isLoopback(base)) {
                    loadLoopbackDevelopmentKey(base)
                }
                val url = "$base/api/v1/sync/latest?sinceSeq=$sinceSeq&releaseType=CATALOG"
                val body = readUrl(url)
                // A 200 body that is not a JSON object falls through to the remaining bases.
                return parseEnvelope(body) ?: continue
            } catch (_: Throwable) {
                // Try next base URL
            }
        }
        return null
    }

    override suspend fun fetchCatalogPage(
        page: Int,
        size: Int,
        category: String?,
        search: String?,
        sort: String?,
    ): CatalogPageResponse? {
        // Build query string with proper ampersand separators
        val queryParams = StringBuilder()
        // Page and size are always sent. Each filter is appended only when it is non-blank, and
        // its value is form-encoded as UTF-8.
        queryParams.append("page=$page&size=$size")
        if (!category.isNullOrBlank()) {
            queryParams.append("&category=").append(URLEncoder.encode(category, "UTF-8"))
        }
        if (!search.isNullOrBlank()) {
            queryParams.append("&search=").append(URLEncoder.encode(search, "UTF-8"))
        }
        if (!sort.isNullOrBlank()) {
            queryParams.append("&sort=").append(URLEncoder.encode(sort, "UTF-8"))
        }
        val queryString = queryParams.toString()

        // The query string is built once and reused for every base.
        for (base in baseUrls) {
            try {
                val url = "$base/api/v1/catalog/games?$queryString"
                val body = readUrl(url)
                @Suppress("UNCHECKED_CAST")
                val envelope = CanonicalJson.parse(body) as? Map<String, Any?> ?: continue

                // A missing or non-numeric page or size falls back to the requested value, while
                // total and totalPages fall back to 0. Items keeps only object elements, so a
                // missing or non-list items field gives an empty list.
                return CatalogPageResponse(
                    page = (envelope["page"] as? Number)?.toInt() ?: page,
                    size = (envelope["size"] as? Number)?.toInt() ?: size,
                    total = (envelope["total"] as? Number)?.toInt() ?: 0,
                    totalPages = (envelope["totalPages"] as? Number)?.toInt() ?: 0,
                    items = (envelope["items"] as? List<*>)?.filterIsInstance<Map<String, Any?>>() ?: emptyList<Map<String, Any?>>(),
                )
            } catch (_: Throwable) {
                // Try next base URL
            }
        }
        return null
    }

    override suspend fun fetchGameDetail(gameId: String): Map<String, Any?>? {
        val encodedGameId = URLEncoder.encode(gameId, "UTF-8")
        for (base in baseUrls) {
            try {
                val url = "$base/api/v1/catalog/games/$encodedGameId"
                val body = readUrl(url)
                @Suppress("UNCHECKED_CAST")
                val detail = CanonicalJson.parse(body) as? Map<String, Any?> ?: continue
                return detail
            } catch (_: Throwable) {
                // Try next base URL
            }
        }
        return null
    }

    override suspend fun fetchGameProfiles(gameId: String): List<Map<String, Any?>>? {
        val encodedGameId = URLEncoder.encode(gameId, "UTF-8")
        for (base in baseUrls) {
            try {
                val url = "$base/api/v1/games/$encodedGameId/profiles"
                val body = readUrl(url)
                // An empty array is returned as an empty list rather than null, and non-object
                // elements are dropped.
                val list = CanonicalJson.parse(body) as? List<*> ?: continue
                return list.filterIsInstance<Map<String, Any?>>()
            } catch (_: Throwable) {
                // Try next base URL
            }
        }
        return null
    }

    override suspend fun fetchCategories(): List<String>? {
        for (base in baseUrls) {
            try {
                val url = "$base/api/v1/catalog/categories"
                val body = readUrl(url)
                val list = CanonicalJson.parse(body) as? List<*> ?: continue
                // Null elements are dropped and the rest go through toString, so a numeric
                // category comes back as its string form.
                return list.mapNotNull { it?.toString() }
            } catch (_: Throwable) {
                // Try next base URL
            }
        }
        return null
    }

    private fun loadLoopbackDevelopmentKey(base: String) {
        // Set.add returns false when the base is already present, which limits this to one attempt
        // per base for the life of the client.
        if (!loadedDevelopmentKeys.add(base)) return
        val key = CanonicalJson.parse(readUrl("$base/api/v1/sync/key")) as? Map<String, Any?> ?: return
        val keyId = key["keyId"]?.toString().orEmpty()
        val publicKey = key["publicKey"]?.toString().orEmpty()
        // Only this one key id is stored, and any other id returned by the endpoint is ignored.
        // The write goes into the map passed to the constructor and replaces any earlier key
        // stored under that id.
        if (keyId == "winns-development-ephemeral" && publicKey.isNotBlank()) {
            trustedKeys[keyId] = FixedCatalogTrustRoots.decodePublicKey(publicKey)
        }
    }

    /**
     * Missing fields take defaults: schema version 1, release type "CATALOG" and the domain of
     * ReleaseType.CATALOG. The remaining fields become empty strings, never null.
     */
    private fun parseEnvelope(body: String): ReleaseEnvelope? {
        val parsed = CanonicalJson.parse(body) as? Map<String, Any?> ?: return null
        return ReleaseEnvelope(
            schemaVersion = (parsed["schemaVersion"] as? Number)?.toInt() ?: 1,
            releaseType = parsed["releaseType"]?.toString() ?: "CATALOG",
            domain = parsed["domain"]?.toString() ?: ReleaseType.CATALOG.domain,
            algorithm = parsed["algorithm"]?.toString().orEmpty(),
            keyId = parsed["keyId"]?.toString().orEmpty(),
            signature = parsed["signature"]?.toString().orEmpty(),
            payloadJson = parsed["payloadJson"]?.toString().orEmpty(),
        )
    }

    /**
     * Throws on a non-200 status, an oversized body or any I/O error. Every caller catches these
     * and moves on to the next base.
     */
    private fun readUrl(url: String): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 30_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        try {
            // A length of -1 means the server declared none, so this check only rejects bodies
            // whose declared length is too large, before any bytes are read.
            val contentLength = connection.contentLengthLong
            if (contentLength > MAX_RESPONSE_BYTES && contentLength >= 0) {
                throw IllegalArgumentException("Catalog response is too large")
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalArgumentException("Catalog server returned HTTP ${connection.responseCode}")
            }
            // The whole body is read into memory, then its size is checked again to cover
            // responses that declared no length.
            val bytes = connection.inputStream.use { it.readBytes() }
            if (bytes.size > MAX_RESPONSE_BYTES) {
                throw IllegalArgumentException("Catalog response is too large")
            }
            return String(bytes, Charsets.UTF_8)
        } finally {
            // Runs on both success and failure, so the connection is released after every request.
            connection.disconnect()
        }
    }

    private fun isLoopback(base: String): Boolean {
        return try {
            val host = URI(base).host?.removeSurrounding("[", "]")
            host in setOf("127.0.0.1", "localhost", "::1", "10.0.2.2")
        } catch (_: Throwable) { false }
    }

    private companion object {
        /**
         * 64 × 1,048,576 + 512 × 1,024 = 67,633,152 bytes.
         */
        const val MAX_RESPONSE_BYTES = 64 * 1024 * 1024 + 512 * 1024
    }
}
