/*
 * Holds a string key and an allocated byte count, compared by value.
 */
package com.caltania.winns.storage

data class CacheFileIdentity(
    val key: String,
    val allocatedBytes: Long,
)
