/*
 * Captures one scan of a storage volume: a StorageMeasurement per category, an app-data total,
 * free and total capacity, the volume id, scan time and any issues. The init block throws
 * IllegalArgumentException on inconsistent values, so every constructed snapshot satisfies these
 * checks.
 */
package dev.obnofen.core.domain

public data class StorageInventorySnapshot(
    val gameContent: StorageMeasurement,
    val environments: StorageMeasurement,
    val saves: StorageMeasurement,
    val caches: StorageMeasurement,
    val capturesAndReports: StorageMeasurement,
    val productData: StorageMeasurement,
    val unclassifiedManaged: StorageMeasurement,
    val availableBytes: Long,
    val totalBytes: Long,
    val volumeId: String,
    val scannedAtEpochMillis: Long,
    val issues: Set<StorageInventoryIssue>,
    val appDataTotal: StorageMeasurement,
    val protectedShaderCaches: StorageMeasurement = StorageMeasurement.Unknown,
    val applicationPackage: StorageMeasurement = StorageMeasurement.Unknown,
) {
    init {
        require(availableBytes >= 0) { "Available storage cannot be negative" }
        require(totalBytes >= 0) { "Total storage cannot be negative" }
        // Together with the two checks above, this keeps 0 <= availableBytes <= totalBytes; for
        // example, available 10 with total 5 throws.
        require(availableBytes <= totalBytes) { "Available storage cannot exceed total storage" }
        require(volumeId.isNotBlank()) { "Storage volume id cannot be blank" }
        require(scannedAtEpochMillis >= 0) { "Scan time cannot be negative" }
    }
}
