/*
 * Cloud storage quota in bytes; init requires 0 ≤ used ≤ total.
 */
package dev.obnofen.feature.backup

data class BackupQuota(
    val totalBytes: Long,
    val usedBytes: Long,
) {
    init {
        require(totalBytes >= 0 && usedBytes in 0..totalBytes)
    }
}
