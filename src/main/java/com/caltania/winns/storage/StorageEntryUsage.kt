/*
 * Holds an entry's allocated bytes, optional identity and exactness. Negative byte counts throw.
 */
package com.caltania.winns.storage

data class StorageEntryUsage(val allocatedBytes: Long, val identity: String?, val isExact: Boolean) {
    init { require(allocatedBytes >= 0) }
}
