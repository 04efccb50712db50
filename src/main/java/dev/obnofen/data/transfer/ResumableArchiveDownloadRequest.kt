/*
 * Bundles everything one resumable download needs: the task id, provider scope and context, the
 * remote object to fetch, its expected SHA-256 digest, and the byte target receiving data.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.RemoteArchiveObject

data class ResumableArchiveDownloadRequest(
    val taskId: TransferTaskId,
    val scope: ProviderArchiveScope,
    val context: ProviderRequestContext,
    val remoteObject: RemoteArchiveObject,
    val expectedSha256: Sha256Digest,
    val target: ResumableArchiveByteTarget,
)
