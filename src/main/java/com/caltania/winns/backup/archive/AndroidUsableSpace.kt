/*
 * Reports the usable bytes and a volume identifier for a path on Android, falling back to other
 * values instead of throwing.
 */
package com.caltania.winns.backup.archive

import android.content.Context
import android.os.StatFs
import android.os.storage.StorageManager
import java.nio.file.Files
import java.nio.file.Path

/**
 * Tries the NIO file store first and uses StatFs on the path string if that is refused or
 * unsupported; negative counts become zero.
 */
fun androidUsableSpaceBytes(path: Path): Long = try {
    Files.getFileStore(path).usableSpace.coerceAtLeast(0L)
} catch (_: SecurityException) {
    StatFs(path.toString()).availableBytes.coerceAtLeast(0L)
} catch (_: UnsupportedOperationException) {
    StatFs(path.toString()).availableBytes.coerceAtLeast(0L)
}

/**
 * Any failure, including a missing StorageManager, returns "unknown".
 */
fun androidStorageVolumeId(context: Context, path: Path): String = runCatching {
    "volume:" + requireNotNull(context.getSystemService(StorageManager::class.java)).getUuidForPath(path.toFile())
}.getOrDefault("unknown")
