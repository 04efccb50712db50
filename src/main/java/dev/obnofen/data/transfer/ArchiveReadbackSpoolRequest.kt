/*
 * Carries the task, provider scope, remote object and expected SHA-256 digest that a readback
 * spool is opened with.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.RemoteArchiveObject

/**
 * The internal constructor keeps creation inside this module.
 */
data class ArchiveReadbackSpoolRequest internal constructor(
    val taskId: TransferTaskId,
    val scope: ProviderArchiveScope,
    val remoteObject: RemoteArchiveObject,
    val expectedSha256: Sha256Digest
)
