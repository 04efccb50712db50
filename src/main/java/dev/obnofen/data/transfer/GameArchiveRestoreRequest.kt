/*
 * Bundles the inputs for restoring one validated remote game archive card into a backup: the task
 * id, provider scope and root context, and the staging and materialization ports the restore uses.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderRequestContext

data class GameArchiveRestoreRequest(
    val restoreTaskId: TransferTaskId,
    val scope: ProviderArchiveScope,
    val rootContext: ProviderRequestContext,
    val card: ValidatedRemoteGameArchiveCard,
    val backupId: BackupId,
    val staging: GameArchiveRestoreStagingPort,
    val materializer: GameArchiveMaterializationPort,
)
