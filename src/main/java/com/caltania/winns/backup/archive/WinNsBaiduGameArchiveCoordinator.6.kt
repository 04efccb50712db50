package com.caltania.winns.backup.archive

import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeTargetKind
import com.caltania.winns.runtime.toGameId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.game.CloudArchiveCard
import dev.obnofen.core.backup.game.CloudArchiveState
import dev.obnofen.core.backup.game.InstallationState
import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.RepositoryWrite
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.model.GameId
import dev.obnofen.data.backup.FileBackupRepositories
import dev.obnofen.data.backup.FileGameArtworkStore
import dev.obnofen.feature.backup.ArchiveLibraryReadResult
import dev.obnofen.feature.backup.ArchiveLibrarySource
import dev.obnofen.feature.backup.CloudGameArchiveUi
import java.io.IOException
import kotlinx.coroutines.flow.first

internal class WinNsBaiduGameArchiveCoordinator(
    private val catalog: CatalogRepository,
    private val runtime: RuntimeEngine,
    private val repositories: FileBackupRepositories,
    private val artwork: FileGameArtworkStore,
    private val clockMillis: () -> Long,
    private val targets: CaltaniaArchiveTargetResolver,
    private val removedCloudRecords: RemovedCloudArchiveRecords,
) {
    private companion object

    @Throws(IOException::class)
    internal fun prepareCloudRecordRemoval(gameId: GameId, indexSha256: Sha256Digest) {
        removedCloudRecords.prepare(gameId, indexSha256)
    }

    @Throws(IOException::class)
    internal fun cancelCloudRecordRemovalBeforeMutation(gameId: GameId) {
        removedCloudRecords.cancelBeforeMutation(gameId)
    }

    internal suspend fun acknowledgeRemovedCloudRecord(gameId: GameId) {
        removedCloudRecords.commit(gameId)
        // Clears the cloud archives of the record, re-reading it after a revision conflict.
        repeat(3) {
            // A missing or unreadable record leaves nothing to clear.
            val record = (repositories.read(gameId) as? RepositoryRead.Found)?.value ?: return
            if (record.cloudArchives.isEmpty()) return
            val updated = record.copy(
                updatedAtEpochMillis = maxOf(clockMillis(), record.updatedAtEpochMillis),
                cloudArchives = emptyList(),
                revision = Math.addExact(record.revision, 1L),
            )
            // Stores only while the saved revision still equals the one read; Conflict loops to
            // re-read, and any other result stops without retrying. After three conflicts the
            // method gives up silently.
            when (repositories.store(updated, RecordExpectation.Revision(record.revision))) {
                is RepositoryWrite.Stored -> return
                is RepositoryWrite.Conflict -> Unit
                else -> return
            }
        }
    }

    suspend fun readCachedLibrary(): ArchiveLibraryReadResult {
        val gameScan = repositories.scan()
        if (gameScan !is RepositoryScanResult.Completed) {
            return ArchiveLibraryReadResult.Unavailable
        }
        // Only the game scan failing makes the library unavailable; a failed installation scan
        // just sets localRestoreAvailable to null.
        val installationScan = repositories.scan(gameId = null)
        val installations =
            (installationScan as? RepositoryScanResult.Completed)?.scan?.records.orEmpty()
        // Runtime or catalog failures fall back to empty maps, so covers and the GAME check go
        // missing instead of failing the read.
        val runtimeTargets = runCatching {
            runtime.snapshot().targets.associateBy { it.toGameId() }
        }.getOrDefault(emptyMap())
        val catalogSnapshot = runCatching {
            catalog.observeCatalogEntries().first().associateBy { it.gameId }
        }.getOrDefault(emptyMap())
        val items = gameScan.scan.records
            .filter { record ->
                !removedCloudRecords.contains(record.gameId) && record.cloudArchives.isNotEmpty()
            }
            .map { record ->
                val archives = record.cloudArchives
                // Cannot throw on empty because the filter keeps only records with archives. Ties
                // on time are broken by backupId.
                val latest = archives.maxWith(
                    compareBy(CloudArchiveCard::updatedAtEpochMillis, { it.backupId.value })
                )
                // Null when no archive is RESTORABLE.
                val restorable = archives
                    .filter { it.state == CloudArchiveState.RESTORABLE }
                    .maxWithOrNull(
                        compareBy(CloudArchiveCard::updatedAtEpochMillis, { it.backupId.value })
                    )
                val target = runtimeTargets[record.gameId]
                val catalogEntry = catalogSnapshot[record.gameId.value]
                CloudGameArchiveUi(
                    gameId = record.gameId,
                    displayName = record.displayName,
                    coverUrl = record.coverArtwork?.let { artwork.resolveUri(it) }
                        ?: target?.coverUrl?.takeUnless { it.isBlank() }
                        ?: catalogEntry?.coverUrl.orEmpty(),
                    latestBackupId = latest.backupId,
                    latestState = latest.state,
                    latestStoredBytes = latest.storedBytes,
                    latestBackupAtEpochMillis = latest.updatedAtEpochMillis,
                    restorableBackupId = restorable?.backupId,
                    restorableBackupAtEpochMillis = restorable?.updatedAtEpochMillis,
                    totalArchiveCount = record.cloudArchives.size,
                    localRestoreAvailable = if (installationScan is RepositoryScanResult.Completed) {
                        installations.any { installation ->
                            installation.gameId == record.gameId &&
                                installation.state == InstallationState.PLAYABLE
                        } || target?.kind == RuntimeTargetKind.GAME
                    } else {
                        null
                    },
                )
            }
        // Quarantined installation records count only when that scan completed.
        val warnings = gameScan.scan.quarantined.size +
            ((installationScan as? RepositoryScanResult.Completed)?.scan?.quarantined?.size ?: 0)
        return ArchiveLibraryReadResult.Loaded(
            games = items,
            source = ArchiveLibrarySource.LOCAL_CACHE_ONLY,
            warningCount = warnings,
        )
    }

}
