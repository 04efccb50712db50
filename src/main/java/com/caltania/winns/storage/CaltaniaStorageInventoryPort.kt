/*
 * Measures how much storage the app uses and groups it into buckets, and passes cleanup requests
 * on to ManagedCacheStore. scan walks the internal data directory with a classifier, then walks
 * each external app directory that lies outside it. It folds the per-bucket byte counts into
 * cache, product-data and overall totals, and adds volume capacity from StatFs. Each total is
 * marked measured, estimated or partial based on how complete the scans were. The cleanup methods
 * each create a new ManagedCacheStore on every call, so no state is kept between calls.
 */
package com.caltania.winns.storage

import android.content.Context
import android.os.StatFs
import android.system.Os
import android.system.OsConstants
import dev.obnofen.core.domain.CacheCategory
import dev.obnofen.core.domain.CacheCleanupPreview
import dev.obnofen.core.domain.StorageCleanupReport
import dev.obnofen.core.domain.StorageInventoryIssue
import dev.obnofen.core.domain.StorageInventoryPort
import dev.obnofen.core.domain.StorageInventorySnapshot
import dev.obnofen.core.domain.StorageMeasurement
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CaltaniaStorageInventoryPort(
    context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val now: () -> Long = System::currentTimeMillis,
) : StorageInventoryPort {
    /**
     * Only the application context is kept, so no Activity stays referenced after construction.
     */
    private val applicationContext = context.applicationContext

    /**
     * Runs on ioDispatcher because tree walks and stat calls block.
     */
    override suspend fun scan(): StorageInventorySnapshot = withContext(ioDispatcher) {
        val dataRoot = applicationContext.dataDir.toPath().toAbsolutePath().normalize()

        // classifyAppStorage assigns each internal path to a bucket, so one walk feeds several
        // snapshot fields.
        val environmentScan = StorageTreeScanner(AndroidAllocatedEntryUsageProbe).scan(dataRoot, ::classifyAppStorage)

        val stat = StatFs(dataRoot.toString())
        val total = stat.totalBytes.coerceAtLeast(0)
        // Free space is clamped into 0..total, so availableBytes never exceeds totalBytes.
        val free = stat.availableBytes.coerceIn(0, total)
        // The external cache and files directories are normalized and deduplicated. Any that
        // resolve inside dataRoot are dropped, because the internal scan already counted them.
        val externalDataScans = listOfNotNull(
            applicationContext.externalCacheDir,
            applicationContext.getExternalFilesDir(null),
        )
            .map { it.toPath().toAbsolutePath().normalize() }
            .distinct()
            .filterNot { it.startsWith(dataRoot) }
            .map { root ->
                root to StorageTreeScanner(AndroidAllocatedEntryUsageProbe).scan(root) {
                    StorageBucket.PRODUCT_DATA
                }
            }
        // A scan counts as cache only when its root equals the normalized external cache dir;
        // every other external root is product data.
        val externalCacheScans = externalDataScans.filter { (root, _) ->
            root == applicationContext.externalCacheDir?.toPath()?.toAbsolutePath()?.normalize()
        }
        val externalProductBuckets = externalDataScans.filterNot { it in externalCacheScans }
        val allScans = listOf(environmentScan) + externalDataScans.map { it.second }
        // gameDataBytes adds every bucket of every scan. For example, internal buckets totalling
        // 900 plus an external scan of 100 give 1000.
        val gameDataBytes = allScans.fold(0L) { total, scan -> total.addCacheBytes(scan.total()) }
        // The cache total starts from internal CACHE plus SHADER_CACHE, then adds the whole of
        // each external cache scan.
        val cacheTotal = externalCacheScans.fold(
            environmentScan.bytes(StorageBucket.CACHE)
                .addCacheBytes(environmentScan.bytes(StorageBucket.SHADER_CACHE)),
        ) { total, (_, scan) -> total.addCacheBytes(scan.total()) }
        val externalProduct = externalProductBuckets.fold(
            environmentScan.bytes(StorageBucket.PRODUCT_DATA),
        ) { total, (_, scan) -> total.addCacheBytes(scan.total()) }
        // Content and save paths are always reported as not mapped, because gameContent and saves
        // are always Unknown.
        val gaps = buildSet {
            add(StorageInventoryIssue.GAME_CONTENT_NOT_MAPPED)
            add(StorageInventoryIssue.SAVE_PATHS_NOT_MAPPED)
            if (allScans.any { it.partialBuckets.isNotEmpty() }) add(StorageInventoryIssue.ENTRY_UNREADABLE)
            if (allScans.any { it.estimatedBuckets.isNotEmpty() }) add(StorageInventoryIssue.LOGICAL_SIZE_FALLBACK)
            if (Files.exists(dataRoot.resolve("files/imagefs"), LinkOption.NOFOLLOW_LINKS)) {
                add(StorageInventoryIssue.LEGACY_ROOTFS_PRESENT)
            }
        }

        StorageInventorySnapshot(
            gameContent = StorageMeasurement.Unknown,
            environments = environmentScan.measurement(StorageBucket.ENVIRONMENT),
            saves = StorageMeasurement.Unknown,
            caches = scanMeasurement(cacheTotal, allScans),
            capturesAndReports = environmentScan.measurement(StorageBucket.CAPTURE_AND_REPORT),
            productData = scanMeasurement(externalProduct, allScans),
            unclassifiedManaged = environmentScan.measurement(StorageBucket.UNCLASSIFIED_MANAGED),
            availableBytes = free,
            totalBytes = total,
            volumeId = "internal-app-${runCatching { Os.stat(dataRoot.toString()).st_dev }.getOrDefault(0L)}",
            scannedAtEpochMillis = now(),
            issues = gaps,
            appDataTotal = scanMeasurement(gameDataBytes, allScans),
            protectedShaderCaches = environmentScan.measurement(StorageBucket.SHADER_CACHE),
            applicationPackage = StorageMeasurement.estimated(
                (listOf(applicationContext.applicationInfo.sourceDir) +
                    applicationContext.applicationInfo.splitSourceDirs.orEmpty())
                    .distinct()
                    .fold(0L) { total, path -> total.addCacheBytes(File(path).length()) },
            ),
        )
    }

    /**
     * Each cleanup entry point builds a fresh ManagedCacheStore around the application context.
     */
    override suspend fun previewCleanup(): CacheCleanupPreview? =
        ManagedCacheStore(applicationContext).preview()

    override suspend fun clearCaches(): StorageCleanupReport =
        ManagedCacheStore(applicationContext).clean()

    override suspend fun clearSelectedCaches(
        categories: Set<CacheCategory>,
    ): StorageCleanupReport = ManagedCacheStore(applicationContext).cleanSelected(categories)

    override suspend fun cleanOrphanedGameResidue(): StorageCleanupReport =
        ManagedCacheStore(applicationContext).cleanCompletedInstallers()

    /**
     * Partial wins over estimated. A bucket listed in both sets is reported as partial.
     */
    private fun StorageTreeScanResult.measurement(bucket: StorageBucket): StorageMeasurement = when {
        bucket in partialBuckets -> StorageMeasurement.partial(bytes(bucket))
        bucket in estimatedBuckets -> StorageMeasurement.estimated(bytes(bucket))
        else -> StorageMeasurement.measured(bytes(bucket))
    }

    private fun StorageTreeScanResult.total(): Long =
        bytesByBucket.values.fold(0L) { total, bytes -> total.addCacheBytes(bytes) }

    /**
     * Aggregates take the weakest quality found in any scan, even when the unreadable or estimated
     * entries belong to a bucket that is not in the sum.
     */
    private fun scanMeasurement(
        bytes: Long,
        scans: List<StorageTreeScanResult>,
    ): StorageMeasurement = when {
        scans.any { it.partialBuckets.isNotEmpty() } -> StorageMeasurement.partial(bytes)
        scans.any { it.estimatedBuckets.isNotEmpty() } -> StorageMeasurement.estimated(bytes)
        else -> StorageMeasurement.measured(bytes)
    }

    /**
     * Reports allocated disk space rather than logical length, so sparse files are counted by the
     * blocks they actually hold.
     */
    private object AndroidAllocatedEntryUsageProbe : StorageEntryUsageProbe {
        override fun read(path: Path, attributes: BasicFileAttributes): StorageEntryUsage {
            // lstat does not follow links, so a symlink is seen as a link and rejected here
            // instead of being measured through its target.
            val stat = Os.lstat(path.toString())
            if (OsConstants.S_ISLNK(stat.st_mode)) {
                throw IllegalStateException("Symbolic links are not measurable content")
            }
            // st_blocks is counted in 512-byte units
            return StorageEntryUsage(
                allocatedBytes = Math.multiplyExact(stat.st_blocks.coerceAtLeast(0L), 512L),
                identity = "${stat.st_dev}:${stat.st_ino}",
                isExact = true,
            )
        }
    }

    private companion object
}
