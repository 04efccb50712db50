/*
 * Holds a volume id with its available and total byte counts, compared by value.
 */
package com.caltania.winns.storage

data class CacheVolume(
    val id: String,
    val availableBytes: Long,
    val totalBytes: Long,
)
