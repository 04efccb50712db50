/*
 * Reports a storage-space shortfall as an IOException, carrying the byte counts, volume path and
 * phase so callers can act on them.
 */
package com.caltania.winns.storage

import java.io.IOException
import java.nio.file.Path

class StorageSpaceRequiredException(
    val requiredBytes: Long,
    val availableBytes: Long,
    val volumePath: Path,
    val phase: StorageSpacePhase,
    cause: Throwable? = null,
) : IOException("手机存储空间不足，需要释放空间后继续", cause) {
    init {
        // Negative byte counts fail construction with IllegalArgumentException instead of
        // producing this exception.
        require(requiredBytes >= 0L && availableBytes >= 0L)
    }
}
