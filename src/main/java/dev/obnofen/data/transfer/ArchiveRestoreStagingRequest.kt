/*
 * Describes one object to stage for a restore: its owning task, kind, key, size in bytes and
 * SHA-256 digest.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId

data class ArchiveRestoreStagingRequest internal constructor(
    val restoreTaskId: TransferTaskId,
    val kind: ArchiveRestoreStagingKind,
    val objectKey: PortableRelativePath,
    val sizeBytes: Long,
    val sha256: Sha256Digest
)
