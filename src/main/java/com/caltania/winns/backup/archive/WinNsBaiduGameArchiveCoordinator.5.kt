/*
 * Reads the cloud archive library for one provider and builds a UI card for each game in the
 * remote index. It falls back to the cached library when the provider and scope disagree, when the
 * catalog read throws, or when the read does not complete for the same scope. After a completed
 * read, it drops games that this device recorded as deleted with the same sha256. It then skips
 * any game for which cacheCloudCard returns false. The remaining cards get cover and local-target
 * details from the runtime snapshot, local backup records and the catalog.
 */
package com.caltania.winns.backup.archive

import android.content.Context
import android.util.Log
import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeTargetKind
import com.caltania.winns.runtime.toGameId
import dev.obnofen.core.backup.game.GameRecord
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.model.GameId
import dev.obnofen.data.backup.FileBackupRepositories
import dev.obnofen.data.backup.FileGameArtworkStore
import dev.obnofen.data.transfer.GameArchiveCatalogReadResult
import dev.obnofen.data.transfer.GameArchiveCatalogReader
import dev.obnofen.feature.backup.ArchiveLibraryReadResult
import dev.obnofen.feature.backup.ArchiveLibrarySource
import dev.obnofen.feature.backup.CloudGameArchiveUi
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

class WinNsBaiduGameArchiveCoordinator(
    private val catalog: CatalogRepository,
    private val backupJobs: BackupJobsRepository,
    private val execution: ArchiveExecutionPort,
    private val runtime: RuntimeEngine,
    private val readerBox: ContainerStorageAccessMarker,
    private val repositories: FileBackupRepositories,
    private val artwork: FileGameArtworkStore,
    private val cacheRoot: LocalCacheRoot,
    private val context: Context,
    private val providerScope: () -> ProviderArchiveScope?,
    private val catalogTimingObserver: ((Any) -> Unit)? = null,
    private val targets: CaltaniaArchiveTargetResolver,
    /**
     * 本机记录的已删除云端归档，用于过滤同 sha256 的云端残留。
     */
    private val removedCloudRecords: RemovedCloudArchiveRecords,
    private val cacheLocks: WinNsArchiveCacheLocks = WinNsArchiveCacheLocks(cacheRoot = cacheRoot),
) {
    private companion object {
        /**
         * The map sits in the companion, so every instance of this class shares one Mutex per
         * GameId. ConcurrentHashMap allows lookups from concurrent coroutines.
         */
        val cacheMutexes = ConcurrentHashMap<GameId, Mutex>()
    }

    suspend fun readCloudLibrary(provider: GameArchiveProviderPort, scope: ProviderArchiveScope): ArchiveLibraryReadResult {
        if (provider.providerId != scope.providerId) {
            return readCachedLibrary()
        }
        val catalogReadResult = try {
            GameArchiveCatalogReader(provider, timingObserver = catalogTimingObserver).read(context = newReadContext("catalog"), scope = scope)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return readCachedLibrary()
        }
        // A result completed for another scope is not trusted. The cached library is returned
        // instead.
        if (catalogReadResult !is GameArchiveCatalogReadResult.Completed || catalogReadResult.scope != scope) {
            return readCachedLibrary()
        }
        val phaseStartedAt = System.nanoTime()
        // If the snapshot fails, this is null rather than empty. Cards then get hasLocalTarget =
        // null, meaning unknown, and no runtime cover.
        val targetsById = runCatching { runtime.snapshot().targets.filter { it.kind == RuntimeTargetKind.GAME }.associateBy { it.toGameId() } }.getOrNull()
        // Only the current emission of the catalog flow is taken. Any failure leaves an empty map,
        // so catalog covers are simply absent.
        val catalogEntries = runCatching { catalog.observeCatalogEntries().first().associateBy(CatalogGameEntry::gameId) }.getOrElse { emptyMap() }
        // A game whose remote index has no sha256 makes requireNotNull throw inside this filter,
        // and nothing here catches it.
        val visibleGames =
            catalogReadResult.games
                .filter { game ->
                    val index = game.index
                    // 云端同 sha256 的残留索引，若本机有删除记录，就不显示。
                    removedCloudRecords.acceptFresh(index.gameId, requireNotNull(game.remoteIndex.sha256))
                }
        val coldCards = ArrayList<CloudGameArchiveUi>()
        visibleGames.forEach { game ->
            val index = game.index
            // A false result from cacheCloudCard leaves this game out of the returned cards.
            if (!cacheCloudCard(index.gameId, game)) return@forEach
            val latest = index.latestObserved
            val restorable = index.latestRestorable
            val targetCover = targetsById?.get(index.gameId)
            // Only a Found read yields a record. Any other read outcome gives null.
            val localRecord = (repositories.read(index.gameId) as? RepositoryRead.Found<*>)?.value
                as GameRecord?
            val catalogEntry = catalogEntries[index.gameId.value]
            // 封面优先级：本机记录 → 本机运行目标 → catalog 缓存。
            val effectiveCoverUrl =
                localRecord?.coverArtwork?.let(artwork::resolveUri)
                    ?: targetCover?.coverUrl?.takeUnless { it.isBlank() }
                    ?: catalogEntry?.coverUrl
            // backupCount counts every archive in the index. The restorable fields stay null when
            // no restorable backup exists.
            coldCards +=
                CloudGameArchiveUi(
                    gameId = index.gameId,
                    displayName = index.displayName,
                    coverUrl = effectiveCoverUrl.orEmpty(),
                    latestBackupId = latest.backupId,
                    latestState = latest.state,
                    latestBytes = latest.storedBytes,
                    latestUpdatedAtEpochMillis = latest.updatedAtEpochMillis,
                    latestRestorableBackupId = restorable?.backupId,
                    latestRestorableUpdatedAtEpochMillis = restorable?.updatedAtEpochMillis,
                    backupCount = index.archives.size,
                    hasLocalTarget = targetsById?.containsKey(index.gameId),
                )
        }
        // The timing covers only local enrichment, not the catalog read. Integer division
        // truncates, so 2,500,000 ns logs as 2 ms.
        Log.i(
            "WinNsArchiveTransfer",
            "catalog stage=local_enrichment durationMs=${(System.nanoTime() - phaseStartedAt) / 1_000_000} itemCount=${coldCards.size}",
        )
        // quarantinedEntries come straight from the completed catalog read and are passed through
        // unchanged.
        return ArchiveLibraryReadResult.Loaded(
            games = coldCards,
            source = ArchiveLibrarySource.CLOUD_CONFIRMED,
            quarantinedEntries = catalogReadResult.quarantinedEntries,
        )
    }
}
