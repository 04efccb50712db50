/*
 * Bundles the inputs for one resumable archive upload: the transfer task, provider scope and
 * request context, local binding, target object key and byte source.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.provider.ArchiveByteSource
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderRequestContext

data class ResumableArchiveUploadRequest(
    val taskId: dev.obnofen.core.backup.TransferTaskId,
    val scope: ProviderArchiveScope,
    val context: ProviderRequestContext,
    val localBindingId: String,
    val objectKey: dev.obnofen.core.backup.PortableRelativePath,
    val source: ArchiveByteSource,
    val archiveObject: ArchiveObject? = null,
    val decoder: ArchiveObjectDecoderPort? = null,
)
