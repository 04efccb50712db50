/*
 * Input for opening a session: the restore task's ID and the archive manifest to materialize.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.archive.ArchiveManifest

data class GameArchiveIncrementalMaterializationRequest(
    val restoreTaskId: TransferTaskId,
    val manifest: ArchiveManifest,
)
