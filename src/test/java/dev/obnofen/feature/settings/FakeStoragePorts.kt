/*
 * Shared fixtures for the settings tests. snapshot() builds an inventory that mixes measured,
 * estimated, partial and unknown values, and preview() builds a cleanup preview whose reclaimable
 * bytes default to the sum of its categories. FakeStorageInventoryPort counts scans and logs each
 * cleanup as a string that tests compare. FakeBackgroundImporter maps a picked path to a fixed
 * folder or throws the failure it was given.
 */
package dev.obnofen.feature.settings

import dev.obnofen.core.domain.CacheCategory
import dev.obnofen.core.domain.CacheCategoryUsage
import dev.obnofen.core.domain.CacheCleanupPreview
import dev.obnofen.core.domain.HomeBackgroundImporter
import dev.obnofen.core.domain.StorageCleanupReport
import dev.obnofen.core.domain.StorageInventoryPort
import dev.obnofen.core.domain.StorageInventorySnapshot
import dev.obnofen.core.domain.StorageMeasurement
import java.io.IOException

/**
 * One GiB, 1,073,741,824 bytes; the screen renders it as "1.0 GB".
 */
internal const val GIB = 1024L * 1024L * 1024L

/**
 * Game content is measured at 2 GiB, environments are estimated at 1 GiB and caches are partial at
 * half a GiB. The route test expects these as "2.0 GB", "约 1.0 GB" and "至少 512.0 MB".
 */
internal fun snapshot(gameBytes: Long = 2 * GIB) = StorageInventorySnapshot(
    gameContent = StorageMeasurement.measured(gameBytes),
    environments = StorageMeasurement.estimated(GIB),
    saves = StorageMeasurement.measured(0),
    caches = StorageMeasurement.partial(GIB / 2),
    capturesAndReports = StorageMeasurement.Unknown,
    productData = StorageMeasurement.measured(0),
    unclassifiedManaged = StorageMeasurement.measured(0),
    availableBytes = 10 * GIB,
    totalBytes = 64 * GIB,
    volumeId = "primary",
    scannedAtEpochMillis = 1L,
    issues = emptySet(),
    appDataTotal = StorageMeasurement.measured(4 * GIB),
)

/**
 * For example, preview(COVERS at GIB) has reclaimableBytes of GIB; passing reclaimable sets a
 * different total.
 */
internal fun preview(vararg usage: CacheCategoryUsage, reclaimable: Long = usage.sumOf { it.bytes }) = CacheCleanupPreview(
    availableBytes = 10 * GIB,
    totalBytes = 64 * GIB,
    reclaimableBytes = reclaimable,
    installedPackageBytes = 0,
    protectedBytes = GIB,
    categories = usage.toList(),
)

/** Storage port that reports what it is given and records what it was asked to clean. */
internal class FakeStorageInventoryPort(
    var inventory: StorageInventorySnapshot? = snapshot(),
    var cleanupPreview: CacheCleanupPreview? = null,
) : StorageInventoryPort {
    val cleaned = mutableListOf<String>()
    // Incremented on every scan, including scans that throw.
    var scans = 0

    override suspend fun scan(): StorageInventorySnapshot {
        scans += 1
        // A null inventory makes the scan throw, which is how tests reach the Unavailable state.
        return inventory ?: throw IOException("volume unreadable")
    }

    override suspend fun previewCleanup(): CacheCleanupPreview? = cleanupPreview

    override suspend fun clearCaches(): StorageCleanupReport {
        // Logs "discardable" and reports 1 GiB both freed and deleted, which the view model test
        // reads back as 1.0 GB each.
        cleaned += "discardable"
        return StorageCleanupReport(freedBytes = GIB, details = "", deletedBytes = GIB)
    }

    override suspend fun clearSelectedCaches(categories: Set<CacheCategory>): StorageCleanupReport {
        // Sorted in enum declaration order before joining with ", ", so the log does not depend on
        // the set's iteration order; {COVERS} logs "COVERS".
        cleaned += categories.sorted().joinToString()
        return StorageCleanupReport(freedBytes = 0, details = "")
    }
}

/** Importer that stores nothing: it answers with a path under its own folder, or fails. */
internal class FakeBackgroundImporter(private val failure: Exception? = null) : HomeBackgroundImporter {
    override suspend fun importImage(path: String): String {
        failure?.let { throw it }
        return "/backgrounds/" + path.substringAfterLast('/')
    }
}
