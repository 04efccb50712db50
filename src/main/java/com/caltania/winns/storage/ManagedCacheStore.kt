/*
 * Builds a ManagedCacheEngine from the app's context: its cache roots, a record registry under the
 * no-backup directory, a volume lookup, a link-rejecting file identity, and the game_covers folder
 * as an extra COVERS cache. Each public suspend method runs its engine call on Dispatchers.IO.
 * registerTask goes through acquireCacheLease, so a lease obtained after the caller was cancelled
 * is closed rather than lost.
 */
package com.caltania.winns.storage

import android.content.Context
import android.os.StatFs
import android.os.storage.StorageManager
import android.system.Os
import android.system.OsConstants
import dev.obnofen.core.domain.CacheCategory
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ManagedCacheStore(context: Context) {
    private val app = context.applicationContext

    private val engine = ManagedCacheEngine(
        cacheRoots = listOfNotNull(app.cacheDir?.toPath(), app.externalCacheDir?.toPath()),
        registryRoot = app.noBackupFilesDir.toPath().resolve("managed-cache-records"),
        volume = ::cacheVolumeFor,
        tree = SafeCacheTree(::fileIdentityOf),
        extraCaches = listOf(
            ManagedCacheDirectory(
                app.filesDir.toPath(),
                app.filesDir.toPath().resolve("game_covers"),
                CacheCategory.COVERS,
            ),
        ),
    )
    val changes get() = engine.changes

    // Resolves the nearest existing ancestor of the requested path and reports its volume.
    private fun cacheVolumeFor(requested: Path): CacheVolume {
        // Walks up to the nearest parent that exists without following links. For example,
        // /data/x/new/file resolves to /data/x when only /data/x exists; if nothing on the chain
        // exists, it throws.
        var existing: Path? = requested.toAbsolutePath().normalize()
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) existing = existing.parent
        val path = existing ?: throw IOException("目标存储不可用")
        val stat = Os.stat(path.toString())
        val stats = StatFs(path.toString())
        // Prefers the storage volume UUID; if the service or lookup fails, it falls back to the
        // stat device number, and the prefix keeps the two forms apart.
        val id = runCatching {
            "volume:${requireNotNull(app.getSystemService(StorageManager::class.java)).getUuidForPath(path.toFile())}"
        }.getOrElse { "device:${stat.st_dev}" }
        return CacheVolume(id, stats.availableBytes, stats.totalBytes)
    }

    private fun fileIdentityOf(path: Path, attributes: BasicFileAttributes): CacheFileIdentity {
        // lstat inspects the entry itself, so a symlink is refused instead of being followed into
        // another tree.
        val stat = Os.lstat(path.toString())
        if (OsConstants.S_ISLNK(stat.st_mode)) throw IOException("不允许清理链接目录")
        // Identity is device plus inode. Size counts allocated 512-byte blocks, so 8 blocks give
        // 4096 bytes; a negative count becomes 0.
        return CacheFileIdentity("${stat.st_dev}:${stat.st_ino}", stat.st_blocks.coerceAtLeast(0L) * 512L)
    }

    suspend fun preview(volumePath: Path? = null) =
        withContext(Dispatchers.IO) { engine.preview(volumePath) }

    suspend fun clean(volumePath: Path? = null) =
        withContext(Dispatchers.IO) { engine.clean(volumePath) }

    /**
     * Passes only categories, leaving the engine's volume default in place.
     */
    suspend fun cleanSelected(categories: Set<CacheCategory>) =
        withContext(Dispatchers.IO) { engine.clean(categories = categories) }

    suspend fun cleanCompletedInstallers(volumePath: Path? = null) =
        withContext(Dispatchers.IO) { engine.clean(volumePath, installedOnly = true) }

    suspend fun keepCompletedInstallers() {
        withContext(Dispatchers.IO) {
            engine.keepCompletedInstallers()
        }
    }

    suspend fun registerTask(taskId: String, root: Path) = acquireCacheLease(Dispatchers.IO) {
        engine.registerTask(taskId, root)
    }

    suspend fun markInstalled(taskId: String, root: Path, gameTitle: String) {
        withContext(Dispatchers.IO) {
            engine.markInstalled(taskId, root, gameTitle)
        }
    }

    suspend fun discardTask(taskId: String): Boolean = withContext(Dispatchers.IO) {
        engine.discardTask(taskId)
    }
}
