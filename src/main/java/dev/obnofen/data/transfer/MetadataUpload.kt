/*
 * Outcome of a metadata upload, holding either the remote archive object or a failed publish
 * result.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.RemoteArchiveObject

internal sealed interface MetadataUpload {
    data class Ok(val remote: RemoteArchiveObject) : MetadataUpload
    data class Error(val result: GameArchivePublishResult.Failed) : MetadataUpload
}
