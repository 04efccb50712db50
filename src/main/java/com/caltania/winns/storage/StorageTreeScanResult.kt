/*
 * Holds per-bucket byte totals from a tree scan, plus which buckets are incomplete or estimated.
 */
package com.caltania.winns.storage

data class StorageTreeScanResult(
    val bytesByBucket: Map<StorageBucket, Long>,
    val partialBuckets: Set<StorageBucket>,
    val estimatedBuckets: Set<StorageBucket>,
) {
    /**
     * A bucket missing from the map reads as zero bytes.
     */
    fun bytes(bucket: StorageBucket): Long = bytesByBucket[bucket] ?: 0L
}
