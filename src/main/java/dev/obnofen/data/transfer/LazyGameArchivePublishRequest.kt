/*
 * Carries the inputs for publishing one game archive whose objects are produced lazily: the task,
 * provider scope and context, target backup and game, display name and revision, completion time,
 * object source and decoder, prior card versions and optional artwork.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.archive.ArchiveManifest
import dev.obnofen.core.backup.game.GameArchiveArtworkReference
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.model.GameId

data class LazyGameArchivePublishRequest(
    val publicationTaskId: TransferTaskId,
    val scope: ProviderArchiveScope,
    val rootContext: ProviderRequestContext,
    val backupId: BackupId,
    val gameId: GameId,
    val displayName: String,
    val indexRevision: Long,
    val completedAtEpochMillis: Long,
    val objects: LazyGameArchiveObjectSourcePort,
    val decoder: ArchiveObjectDecoderPort,
    val beforeManifestPublication: suspend (ArchiveManifest) -> Boolean,
    val priorVersions: List<dev.obnofen.core.backup.game.GameArchiveCardVersion>,
    val validatedArtwork: GameArchiveArtworkReference?,
)
