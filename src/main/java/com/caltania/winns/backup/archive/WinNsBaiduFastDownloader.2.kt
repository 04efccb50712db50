package com.caltania.winns.backup.archive

import dev.obnofen.data.baidu.BaiduAccessTokenLease
import dev.obnofen.data.baidu.BaiduAccessTokenLeaseProvider
import dev.obnofen.data.baidu.BaiduFailureCode
import dev.obnofen.data.baidu.BaiduProviderException

/**
 * A null provider is treated as missing authorization. A lease whose account differs from
 * expectedAccount fails with ACCOUNT_MISMATCH and is never returned.
 */
suspend fun acquireUserFileLease(
    provider: BaiduAccessTokenLeaseProvider?,
    expectedAccount: String? = null,
    rejectedLease: BaiduAccessTokenLease? = null
): BaiduAccessTokenLease {
    if (provider == null) throw BaiduProviderException(BaiduFailureCode.AUTHORIZATION_REQUIRED)
    return provider.acquire(rejectedLease).also { lease ->
        if (expectedAccount != null && lease.accountOpaqueId != expectedAccount) {
            throw BaiduProviderException(BaiduFailureCode.ACCOUNT_MISMATCH)
        }
    }
}
