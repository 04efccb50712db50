/*
 * Persistent source of the account and lease for the lease manager; storing reports success as a
 * Boolean.
 */
package dev.obnofen.data.cloudauth

import dev.obnofen.data.baidu.BaiduAccessTokenLease

interface BaiduAccessTokenLeaseStore {
    fun currentAccountOpaqueId(): String?
    fun currentAccessTokenLease(): BaiduAccessTokenLease?
    fun storeBrokerAccessTokenLease(lease: BaiduBrokerAccessTokenLease): Boolean
}
