package com.caltania.winns.backup.archive

import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeTargetKind
import com.caltania.winns.runtime.toGameId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.model.GameId
import dev.obnofen.data.backup.FileBackupRepositories
import dev.obnofen.feature.backup.LocalGameArchiveCandidateUi
import dev.obnofen.feature.backup.LocalGameArchiveCandidatesReadResult
import kotlinx.coroutines.flow.first

/** App-local game archive coordinator bridging runtime scope, descriptors, and feature read models. */
class WinNsBaiduGameArchiveCoordinator(
    private val catalog: CatalogRepository,
    private val runtime: RuntimeEngine,
    private val repositories: FileBackupRepositories,
    private val descriptors: GameArchiveOperationDescriptorStore,
    private val targets: CaltaniaArchiveTargetResolver,
    private val restoreDestinations: GameArchiveRestoreDestinationPort,
) {
    private companion object

    suspend fun readLocalCandidates(): LocalGameArchiveCandidatesReadResult {
        // Without a runtime snapshot there is nothing to list, so the whole read is Unavailable.
        val snapshot = try {
            runtime.snapshot()
        } catch (throwable: Exception) {
            return LocalGameArchiveCandidatesReadResult.Unavailable
        }
        val seen = mutableSetOf<GameId>()
        // A catalog failure is not fatal; candidates simply lose the catalog cover fallback.
        val catalogEntries = try {
            catalog.observeCatalogEntries().first().associateBy { it.gameId }
        } catch (throwable: Throwable) {
            emptyMap()
        }
        val candidates = snapshot.targets.mapNotNull { target ->
            if (target.kind != RuntimeTargetKind.GAME) return@mapNotNull null
            val gameId = target.toGameId()
            // Only the first target for each game id becomes a candidate; later targets mapping to
            // the same game are skipped.
            if (!seen.add(gameId)) return@mapNotNull null
            val source = targets.resolveArchiveSource(target.id)
            if (source !is CaltaniaArchiveTargetResult.Ready) return@mapNotNull null
            val displayName = normalizedDisplayName(target.title) ?: return@mapNotNull null
            // A blank target cover falls back to the catalog cover, then to an empty string.
            LocalGameArchiveCandidateUi(
                gameId = gameId,
                displayName = displayName,
                coverUrl = target.coverUrl.takeIf { it.isNotBlank() } ?: catalogEntries[gameId]?.coverUrl.orEmpty(),
            )
        }
        return LocalGameArchiveCandidatesReadResult.Loaded(candidates)
    }

    internal suspend fun descriptorForAcceptance(requestId: TransferTaskId): GameArchiveOperationDescriptor? {
        val read = (descriptors.readTask(requestId) as? GameArchiveOperationDescriptorRead.Found)?.descriptor
        // A descriptor whose own task id differs from the requested one is treated as absent, so
        // acceptance only proceeds on an exact match.
        return read?.takeIf { it.taskId == requestId }
    }

    suspend fun readRestoreDestinationOptions(gameId: GameId): GameArchiveRestoreDestinationOptionsResult {
        // Any null or unnormalizable name returns Unavailable before destinations are listed.
        val targetName = when (val read = repositories.read(gameId)) {
            is RepositoryRead.Found -> read.value.displayName
            // Catalog lookup errors become null here rather than propagating.
            RepositoryRead.Missing -> exactLocalTarget(gameId)?.title ?: runCatching { catalog.getCatalogEntry(gameId)?.title }.getOrNull()
            is RepositoryRead.Unavailable, is RepositoryRead.Quarantined -> null
        }?.let(::normalizedDisplayName) ?: return GameArchiveRestoreDestinationOptionsResult.Unavailable
        return restoreDestinations.listOptions(gameId, targetName)
    }
}
