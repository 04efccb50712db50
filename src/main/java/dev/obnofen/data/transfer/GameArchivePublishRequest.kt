/*
 * Carries the inputs for one archive publication: identity and provider context, the manifest,
 * display and timing values, object byte sources, prior card versions and, optionally, artwork.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.archive.ArchiveManifest
import dev.obnofen.core.backup.game.GameArchiveArtworkReference
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderRequestContext

/**
 * Unlike GameArchivePublishFailure, this class does no validation when it is constructed.
 */
data class GameArchivePublishRequest(
    val publicationTaskId: TransferTaskId,
    val scope: ProviderArchiveScope,
    val rootContext: ProviderRequestContext,
    val manifest: ArchiveManifest,
    val displayName: String,
    val indexRevision: Long,
    val completedAtEpochMillis: Long,
    val objectSources: GameArchiveObjectSourcePort,
    val priorVersions: List<dev.obnofen.core.backup.game.GameArchiveCardVersion>,
    val validatedArtwork: GameArchiveArtworkReference?,
)
