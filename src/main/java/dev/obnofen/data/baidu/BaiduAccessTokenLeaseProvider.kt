package dev.obnofen.data.baidu

/**
 * Functional interface, so callers can supply a suspending lambda.
 */
fun interface BaiduAccessTokenLeaseProvider {
    suspend fun acquire(lease: BaiduAccessTokenLease): BaiduAccessToken
}
