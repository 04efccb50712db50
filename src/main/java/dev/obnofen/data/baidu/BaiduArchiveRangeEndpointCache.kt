/*
 * Caches resolved range URIs per archive identity, source dlink and lease; get drops stale entries
 * and remember bounds each entry's life. getOrResolve serves a cached URI or lets one caller per
 * key resolve behind a shared, reference-counted Mutex while the others wait. invalidate removes
 * an entry only while it still holds the expected URI.
 */
package dev.obnofen.data.baidu

import java.net.URI
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps resolved endpoints only in memory, for a short TTL and never closer
 * than the headroom to the lease's expiry.
 */
class BaiduArchiveRangeEndpointCache(
    private val clockMillis: () -> Long,
) {
    /**
     * Insertion-ordered, so eviction drops the oldest-stored key first.
     */
    private val entries = LinkedHashMap<Key, Entry>()
    private val resolutions = LinkedHashMap<Key, Resolution>()

    @Synchronized
    fun get(identity: BaiduArchiveRangeIdentity, sourceDlink: String, lease: BaiduAccessTokenLease): URI? {
        if (identity.accountOpaqueId != lease.accountOpaqueId) return null
        val key = Key(identity, sourceDlink, lease)
        val entry = entries[key] ?: return null
        val now = clockMillis()
        // A clock reading before creation also counts as stale.
        return if (
            now < entry.createdAt ||
            now >= entry.expiresAt ||
            now >= lease.expiresAtEpochMillis - CacheableLeaseHeadroomMillis
        ) {
            entries.remove(key); null
        } else entry.uri
    }

    @Synchronized
    fun remember(identity: BaiduArchiveRangeIdentity, sourceDlink: String, lease: BaiduAccessTokenLease, uri: URI) {
        if (identity.accountOpaqueId != lease.accountOpaqueId) return
        val now = clockMillis()
        // For example, now 1_000_000 and lease expiry 1_010_000 give 1_005_000; a lease expiring
        // at 1_004_000 gives 999_000, so nothing is stored.
        val expiresAt = minOf(now + MaximumEndpointTtlMillis, lease.expiresAtEpochMillis - CacheableLeaseHeadroomMillis)
        if (expiresAt <= now) return
        entries[Key(identity, sourceDlink, lease)] = Entry(uri, now, expiresAt)
        while (entries.size > MaximumEntries) entries.remove(entries.keys.first())
    }

    suspend fun getOrResolve(
        identity: BaiduArchiveRangeIdentity,
        sourceDlink: String,
        lease: BaiduAccessTokenLease,
        resolve: suspend () -> URI,
    ): URI {
        if (identity.accountOpaqueId != lease.accountOpaqueId) fail(BaiduFailureCode.ACCOUNT_MISMATCH)
        get(identity, sourceDlink, lease)?.let { return it }
        val key = Key(identity, sourceDlink, lease)
        // Users are counted under the monitor so the finally block removes the Resolution only
        // once no caller still needs it; the mutex is awaited outside the monitor, since
        // suspending inside synchronized is not allowed.
        val resolution = synchronized(this) {
            resolutions.getOrPut(key) { Resolution() }.also { it.users++ }
        }
        return try {
            // Rechecking lets callers queued behind a resolver reuse its result; if resolve
            // throws, nothing is stored.
            resolution.mutex.withLock {
                get(identity, sourceDlink, lease)
                    ?: resolve().also { remember(identity, sourceDlink, lease, it) }
            }
        } finally {
            synchronized(this) {
                resolution.users--
                if (resolution.users == 0 && resolutions[key] === resolution) resolutions.remove(key)
            }
        }
    }

    @Synchronized
    fun invalidate(
        identity: BaiduArchiveRangeIdentity,
        sourceDlink: String,
        lease: BaiduAccessTokenLease,
        expected: URI,
    ) {
        val key = Key(identity, sourceDlink, lease)
        if (entries[key]?.uri == expected) entries.remove(key)
    }

    private class Resolution {
        val mutex = Mutex()
        var users = 0
    }
    /**
     * The lease's class does not override equals, so keys match only the same lease object.
     */
    private data class Key(
        val identity: BaiduArchiveRangeIdentity,
        val sourceDlink: String,
        val lease: BaiduAccessTokenLease,
    ) {
        override fun toString(): String = "BaiduArchiveRangeEndpointCache.Key([REDACTED])"
    }
    private data class Entry(val uri: URI, val createdAt: Long, val expiresAt: Long) {
        override fun toString(): String = "BaiduArchiveRangeEndpointCache.Entry([REDACTED])"
    }

    private companion object {
        const val MaximumEndpointTtlMillis = 20_000L
        const val CacheableLeaseHeadroomMillis = 5_000L
        const val MaximumEntries = 64
    }
}
