/*
 * Summary carried by a Completed result: the manifest digest plus the count and total bytes of
 * restored files.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest

/** Summary of a completed archive materialization. */
data class GameArchiveMaterializationReceipt internal constructor(
    val manifestDigest: Sha256Digest,
    val restoredFileCount: Int,
    val restoredFileBytes: Long,
) {
    init {
        // Zero counts are allowed, but a negative count or byte total throws
        // IllegalArgumentException.
        require(restoredFileCount >= 0 && restoredFileBytes >= 0)
    }
}
