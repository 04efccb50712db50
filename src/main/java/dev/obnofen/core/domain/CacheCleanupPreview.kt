/*
 * Storage snapshot shown before a cache cleanup; the init block rejects inconsistent totals.
 */
package dev.obnofen.core.domain

data class CacheCleanupPreview(
    val availableBytes: Long,
    val totalBytes: Long,
    val reclaimableBytes: Long,
    val installedPackageBytes: Long,
    val protectedBytes: Long,
    val keptPackageBytes: Long = 0,
    val volumeId: String = "unknown",
    val categories: List<CacheCategoryUsage> = emptyList()
) {
    init {
        // The free space can't exceed the total.
        require(availableBytes >= 0 && totalBytes >= availableBytes)
        // Installed package bytes are a part of the reclaimable bytes.
        require(reclaimableBytes >= 0 && installedPackageBytes in 0..reclaimableBytes)
        require(protectedBytes >= 0 && keptPackageBytes >= 0)
        // Each category may appear only once.
        require(categories.map { it.category }.distinct().size == categories.size)
    }
}
