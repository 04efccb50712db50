package dev.obnofen.data.baidu

/**
 * Functional interface, so callers can supply a suspending lambda. A non-null rejectedLease is one
 * the provider refused; the implementation must then hand out a renewed lease.
 */
fun interface BaiduAccessTokenLeaseProvider {
    suspend fun acquire(rejectedLease: BaiduAccessTokenLease?): BaiduAccessTokenLease
}
