package com.caltania.winns.backup.archive

import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeTarget
import com.caltania.winns.runtime.RuntimeTargetKind
import com.caltania.winns.runtime.toGameId
import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.game.CloudArchiveState
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.backup.BackupIssue

internal class WinNsBaiduGameArchiveCoordinator(
    private val runtime: RuntimeEngine,
    private val descriptors: GameArchiveOperationDescriptorStore,
    private val targets: CaltaniaArchiveTargetResolver,
    private val restoreDestinations: GameArchiveRestoreDestinationPort,
) {
    /**
     * Builds a restore descriptor only when the remote card lists exactly one restorable version
     * with a manifest hash, a destination is bound and authorized, and the store accepts it.
     */
    private suspend fun createRestoreGeneration(
        provider: GameArchiveProviderPort,
        scope: ProviderArchiveScope,
        gameId: GameId,
        backupId: BackupId,
        destinationSelectionId: String,
    ): RestoreGenerationCreation = when (val remoteCard = readExactRemoteCard(provider, scope, gameId)) {
        is RemoteCardLookup.Failed -> RestoreGenerationCreation.Rejected(remoteCard.issue)
        // A missing or invalid card is rejected generically, while a failed lookup keeps the
        // provider's own issue.
        RemoteCardLookup.MissingOrInvalid -> RestoreGenerationCreation.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
        is RemoteCardLookup.Found -> {
            // Zero matches and duplicate entries for the same backupId both become null and are
            // rejected.
            val version = remoteCard.card.index.archives
                .filter { archive -> archive.backupId == backupId }
                .singleOrNull()
            if (version == null ||
                version.state != CloudArchiveState.RESTORABLE ||
                version.manifestSha256 == null
            ) {
                RestoreGenerationCreation.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
            } else {
                // Only a hint for binding. A null target, meaning no single local match, still
                // lets the user pick a destination.
                val sourceTarget = exactLocalTarget(gameId)
                val destinationResult = restoreDestinations.bind(
                    gameId = gameId,
                    displayName = remoteCard.card.index.displayName,
                    selectionId = destinationSelectionId,
                    suggestedLocalCaltaniaTargetId = sourceTarget?.id,
                )
                when (destinationResult) {
                    GameArchiveRestoreDestinationBindingResult.SelectionRequired ->
                        RestoreGenerationCreation.Rejected(BackupIssue.RESTORE_DESTINATION_REQUIRED)
                    GameArchiveRestoreDestinationBindingResult.Rejected ->
                        RestoreGenerationCreation.Rejected(BackupIssue.RESTORE_DESTINATION_UNAVAILABLE)
                    is GameArchiveRestoreDestinationBindingResult.Bound -> {
                        val destination = destinationResult.binding
                        // requireNotNull cannot throw here because a null manifestSha256 was
                        // rejected above.
                        val candidate = newRestoreDescriptor(
                            scope = scope,
                            gameId = gameId,
                            backupId = backupId,
                            planTargetId = destination.planTargetId(gameId),
                            displayName = remoteCard.card.index.displayName,
                            updatedAtEpochMillis = version.updatedAtEpochMillis,
                            manifestSha256 = requireNotNull(version.manifestSha256),
                            destination = destination,
                        )
                        // Authorization runs before anything is persisted, so a descriptor is
                        // never stored for a destination that fails authorization.
                        if (authorizeRestore(candidate) !is CaltaniaArchiveDestinationResult.Authorized) {
                            RestoreGenerationCreation.Rejected(BackupIssue.RESTORE_DESTINATION_UNAVAILABLE)
                        } else {
                            // An Existing descriptor counts as success, so repeating the same
                            // request returns the stored generation. Conflict, Corrupt and
                            // Unavailable all surface as a task store issue.
                            when (val result = descriptors.createIfAbsent(candidate)) {
                                is GameArchiveOperationDescriptorCreate.Created ->
                                    RestoreGenerationCreation.Created(result.descriptor)

                                is GameArchiveOperationDescriptorCreate.Existing ->
                                    RestoreGenerationCreation.Created(result.descriptor)

                                is GameArchiveOperationDescriptorCreate.Conflict,
                                GameArchiveOperationDescriptorCreate.Corrupt,
                                GameArchiveOperationDescriptorCreate.Unavailable,
                                -> RestoreGenerationCreation.Rejected(BackupIssue.TASK_STORE_UNAVAILABLE)
                            }
                        }
                    }
                }
            }
        }
    }

    // The single local game target for this game, or null when none, several, or the snapshot fails.
    private fun exactLocalTarget(gameId: GameId): RuntimeTarget? =
        runCatching {
            runtime.snapshot().targets
                .filter { target ->
                    target.kind == RuntimeTargetKind.GAME && target.toGameId() == gameId
                }
                .singleOrNull()
        }.getOrNull()
}
