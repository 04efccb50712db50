/*
 * Coordinates cloud game archive work in two phases. Preparation creates or reuses an operation
 * descriptor and a persisted transfer task for an upload or a restore. Execution later reloads
 * that descriptor by task id, checks it against the caller's scope, and runs the publish or
 * restore executor. Descriptors, checkpoints, upload work files, readback spools and restore
 * staging all live under one private root, so preparation and execution can happen in separate
 * calls. Task state changes go through the task state driver, while the read methods build library
 * cards from the provider catalog or, failing that, from cached local game records.
 */
package com.caltania.winns.backup.archive

import android.content.Context
import android.util.Log
import com.caltania.container.ContainerManager
import com.caltania.winns.runtime.CaltaniaGameContainerBindingPort
import com.caltania.winns.runtime.GameArchiveSourceRunGate
import com.caltania.winns.runtime.GameContainerBindingWriteResult
import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeTarget
import com.caltania.winns.runtime.RuntimeTargetKind
import com.caltania.winns.runtime.toGameId
import com.caltania.winns.storage.StorageSpacePhase
import com.caltania.winns.storage.StorageSpaceRequiredException
import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.archive.ArchiveManifest
import dev.obnofen.core.backup.game.CloudArchiveCard
import dev.obnofen.core.backup.game.CloudArchiveState
import dev.obnofen.core.backup.game.GameRecord
import dev.obnofen.core.backup.game.InstallationState
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.ProviderRequestId
import dev.obnofen.core.backup.provider.RemoteArchiveQuery
import dev.obnofen.core.backup.provider.RemoteArchiveQueryResult
import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.RepositoryWrite
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.ArchiveUploadLivePhase
import dev.obnofen.core.backup.task.TaskLiveTelemetry
import dev.obnofen.core.backup.task.TaskLiveTelemetryRegistry
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.core.backup.task.TransferStage
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.domain.HandheldGameFolderScanner
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.model.GameId
import dev.obnofen.data.backup.FileBackupRepositories
import dev.obnofen.data.backup.FileGameArtworkStore
import dev.obnofen.data.transfer.ArchiveManifestJson
import dev.obnofen.data.transfer.ArchiveTransferProgressObserver
import dev.obnofen.data.transfer.ArchiveTransferTimingObserver
import dev.obnofen.data.transfer.GameArchiveMaterializationCommitObserver
import dev.obnofen.data.transfer.GameArchiveMaterializationCommitProgress
import dev.obnofen.data.transfer.FileArchiveTransferCheckpointStore
import dev.obnofen.data.transfer.GameArchiveCatalogReadResult
import dev.obnofen.data.transfer.GameArchiveCatalogReader
import dev.obnofen.data.transfer.GameArchiveCatalogTiming
import dev.obnofen.data.transfer.GameArchiveCompletionJson
import dev.obnofen.data.transfer.GameArchiveCompletionRecord
import dev.obnofen.data.transfer.GameArchivePublishExecutor
import dev.obnofen.data.transfer.GameArchivePublishResult
import dev.obnofen.data.transfer.GameArchiveRestoreExecutor
import dev.obnofen.data.transfer.GameArchiveRestoreRequest
import dev.obnofen.data.transfer.GameArchiveRestoreResult
import dev.obnofen.data.transfer.LazyGameArchivePublishRequest
import dev.obnofen.data.transfer.ValidatedRemoteGameArchiveCard
import dev.obnofen.feature.backup.ArchiveLibraryReadResult
import dev.obnofen.feature.backup.ArchiveLibrarySource
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.CloudGameArchiveUi
import dev.obnofen.feature.backup.LocalGameArchiveCandidateUi
import dev.obnofen.feature.backup.LocalGameArchiveCandidatesReadResult
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.ProviderFailureCode
import dev.obnofen.data.transfer.ArchiveTransferFailure
import dev.obnofen.data.transfer.ArchiveTransferFailureCode
import dev.obnofen.data.transfer.GameArchiveMaterializationFailureCode
import dev.obnofen.data.transfer.GameArchivePublishFailure
import dev.obnofen.data.transfer.GameArchivePublishFailureCode
import dev.obnofen.data.transfer.GameArchiveRestoreFailure
import dev.obnofen.data.transfer.GameArchiveRestoreFailureCode
import java.text.Normalizer

/**
 * App-local game archive coordinator bridging runtime scope, descriptors, and feature read models.
 */
internal class WinNsBaiduGameArchiveCoordinator(
    appContext: Context,
    private val catalog: CatalogRepository,
    private val runtime: RuntimeEngine,
    private val repositories: FileBackupRepositories,
    private val artwork: FileGameArtworkStore,
    private val taskRepository: TransferTaskRepository,
    privateRoot: Path,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
    restoreDestinationPort: GameArchiveRestoreDestinationPort? = null,
) {
    // The application context is kept instead of the given one, and every helper below that needs
    // a context is built from it.
    private val context: Context = appContext.applicationContext
    // Descriptors are stored under the private root and read back by task id; preparation,
    // execution and the pending-generation scans all rely on them agreeing with the task records
    // written by the task driver.
    private val descriptors = GameArchiveOperationDescriptorStore(privateRoot)
    // Task records are written through this driver, which uses the injected clock for its
    // timestamps.
    private val taskDriver = GameArchiveTaskStateDriver(taskRepository, clockMillis)
    // One checkpoint store, in the checkpoints folder of the private root, is handed to both the
    // publish executor and the restore executor.
    private val checkpoints = FileArchiveTransferCheckpointStore(privateRoot.resolve("checkpoints"))
    private val planner = CaltaniaGameArchivePlanner(context)
    // Working folder handed to the planner for each lazy upload plan.
    private val uploadWorkRoot = privateRoot.resolve("upload-objects")
    // Readback spools sit beside the upload work folder and are handed to the publish executor.
    private val readbackSpools = TaskPrivateArchiveReadbackSpoolPort(privateRoot.resolve("upload-readback"))
    // Used only after a successful publish, to release local game files through releasePublished.
    private val localRelease = GameArchiveLocalRelease.forApplication(
        privateRoot = privateRoot,
        context = context,
        catalog = catalog,
        runtime = runtime,
    )

    // Logs the stage, byte count and duration of each archive transfer stage; the restore executor
    // uses it directly and the publish executor uses it through a forwarding wrapper.
    private val archiveTransferTimingObserver = ArchiveTransferTimingObserver { event ->
        Log.i(
            "WinNsArchiveTransfer",
            "stage=${event.stage} bytes=${event.bytes} durationMs=${event.durationMillis}",
        )
    }
    // Passed to every catalog reader built here, so library reads and single-game lookups both log
    // their timings under the same tag.
    private val catalogTimingObserver: (GameArchiveCatalogTiming) -> Unit = { event ->
        Log.i(
            "WinNsArchiveTransfer",
            "catalog stage=${event.stage} durationMs=${event.elapsedMillis} itemCount=${event.itemCount}",
        )
    }

    private val targets = CaltaniaArchiveTargetResolver(context)
    // An injected destination port replaces the default one, which is built from the context and
    // the target resolver.
    private val restoreDestinations = restoreDestinationPort
        ?: CaltaniaArchiveRestoreDestinationPort(context, targets)
    private val restoreStagingRoot = privateRoot.resolve("restore-staging")
    // Tracks, per game, which remote index digests were removed. acceptFresh is checked before a
    // cloud card is shown or cached. prepare, cancelBeforeMutation and commit are driven by the
    // three removal methods below.
    private val removedCloudRecords = RemovedCloudArchiveRecords(privateRoot.resolve("removed-cloud-records"))

    // Staging paths are keyed by the Android storage volume that holds them.
    private val restoreStaging = TaskPrivateGameArchiveRestoreStagingPort(
        restoreStagingRoot,
        storageVolumeId = { path: Path -> androidStorageVolumeId(context, path) },
    )

    // Serializes both prepare methods and recordExecutionFailure. Within this coordinator, two
    // preparations for one game therefore cannot both find no pending generation and each create
    // their own.
    private val preparationMutex = Mutex()
    // Upload execution and restore execution each have their own lock, and neither takes the
    // preparation lock. One upload and one restore may run at the same time, while two uploads, or
    // two restores, run one after the other.
    private val uploadExecutionMutex = Mutex()
    private val restoreExecutionMutex = Mutex()


    // The snapshot id is wrapped as the game id and the destination app id as the backup id to
    // restore. The selection id only matters when a new restore generation has to be created.
    suspend fun prepareGameArchiveRestore(
        provider: GameArchiveProviderPort,
        scope: ProviderArchiveScope,
        snapshotId: String,
        destinationNsAppId: String,
        destinationSelectionId: String?
    ): GameArchiveTaskPreparationResult = preparationMutex.withLock {
        prepareRestoreLocked(provider, scope, GameId(snapshotId), BackupId(destinationNsAppId), destinationSelectionId)
    }

    // The hook, if given, is passed to the persisting step for a newly created upload generation.
    // Passing one while a pending upload exists is rejected.
    suspend fun prepareGameArchiveUpload(
        provider: GameArchiveProviderPort,
        scope: ProviderArchiveScope,
        gameId: GameId,
        beforePersistNewUpload: (suspend (GameArchiveOperationDescriptor) -> Boolean)? = null,
    ): GameArchiveTaskPreparationResult = preparationMutex.withLock {
        prepareUploadLocked(provider, scope, gameId, beforePersistNewUpload)
    }


    // Records an execution failure while holding the preparation lock. A missing, corrupt,
    // unavailable or mismatched descriptor is recorded as a non-retryable integrity failure.
    suspend fun recordExecutionFailure(
        taskId: String,
        code: TransferFailureCode,
        retryable: Boolean,
    ): Boolean = preparationMutex.withLock {
        // The string parameter is shadowed by its typed form for the rest of the method.
        val taskId = TransferTaskId(taskId)
        when (val read = descriptors.readTask(taskId)) {
            is GameArchiveOperationDescriptorRead.Found ->
                if (read.descriptor.taskId == taskId) {
                    taskDriver.recordExecutionFailure(taskId, code, retryable)
                } else {
                    taskDriver.recordExecutionFailure(
                        taskId,
                        TransferFailureCode.INTEGRITY_FAILED,
                        retryable = false,
                    )
                }
            GameArchiveOperationDescriptorRead.Missing,
            GameArchiveOperationDescriptorRead.Corrupt,
            GameArchiveOperationDescriptorRead.Unavailable ->
                taskDriver.recordExecutionFailure(
                    taskId,
                    TransferFailureCode.INTEGRITY_FAILED,
                    retryable = false,
                )
        }
    }


    // Resumes a task prepared earlier. Unlike the prepare methods it does not take the preparation
    // lock; it only takes the upload or restore lock for the kind named in the stored descriptor.
    // Descriptor problems are recorded on the task through recordExecutionFailure before a
    // rejected result is returned.
    suspend fun resumePreparedTask(
        taskId: String,
        provider: GameArchiveProviderPort,
        scope: ProviderArchiveScope,
        entitlementGuard: suspend () -> BackupIssue?,
    ): GameArchiveTaskExecutionResult {
        val operationId = TransferTaskId(taskId)
        val descriptor = when (val read = descriptors.readTask(operationId)) {
            is GameArchiveOperationDescriptorRead.Found -> read.descriptor
            // A missing descriptor is reported as a stale task, while a corrupt or unreadable one
            // is reported as a task store problem. Both record a non-retryable integrity failure.
            GameArchiveOperationDescriptorRead.Missing -> return rejectResumeAfterSettlement(
                operationId,
                issue = BackupIssue.STALE_TASK,
                code = TransferFailureCode.INTEGRITY_FAILED,
                retryable = false,
            )

            GameArchiveOperationDescriptorRead.Corrupt,
            GameArchiveOperationDescriptorRead.Unavailable,
                -> return rejectResumeAfterSettlement(
                operationId,
                issue = BackupIssue.TASK_STORE_UNAVAILABLE,
                code = TransferFailureCode.INTEGRITY_FAILED,
                retryable = false,
            )
        }
        // A descriptor filed under this id but naming another task is treated like a missing one.
        if (descriptor.taskId != operationId) {
            return rejectResumeAfterSettlement(
                operationId,
                issue = BackupIssue.STALE_TASK,
                code = TransferFailureCode.INTEGRITY_FAILED,
                retryable = false,
            )
        }
        // The stored scope must equal the caller's scope, and the provider must serve that scope.
        // Unlike the integrity cases above, this failure is recorded as retryable with an
        // authorization code.
        if (descriptor.scope != scope || provider.providerId != scope.providerId) {
            return rejectResumeAfterSettlement(
                operationId,
                issue = BackupIssue.BAIDU_ACCOUNT_MISMATCH,
                code = TransferFailureCode.AUTHORIZATION_REQUIRED,
                retryable = true,
            )
        }
        // Any other Exception escaping the upload or restore path is recorded as a non-retryable
        // INTERNAL failure and returned as an action-rejected result.
        return runCatching {
            when (descriptor.kind) {
                // The entitlement guard is used only by uploads, where it runs just before local
                // files are released; restores ignore it.
                GameArchiveOperationKind.UPLOAD -> uploadExecutionMutex.withLock {
                    executeUploadLocked(
                        provider = provider,
                        descriptor = descriptor,
                        beforeLocalRelease = entitlementGuard,
                    )
                }

                GameArchiveOperationKind.RESTORE -> restoreExecutionMutex.withLock {
                    executeRestoreLocked(
                        provider = provider,
                        descriptor = descriptor,
                    )
                }
            }
        }.getOrElse { error ->
            // Cancellation, missing storage space and non-Exception throwables propagate unchanged.
            if (error is CancellationException || error is StorageSpaceRequiredException || error !is Exception) throw error
            taskDriver.recordFailure(
                operationId,
                TransferFailureCode.INTERNAL,
                false,
            )
            rejected(operationId, BackupIssue.ARCHIVE_ACTION_REJECTED)
        }
    }

    // Reads the provider catalog, drops games whose index was removed locally, caches each
    // remaining card into the local game record, and lists only the games that were cached. The
    // method falls back to the cached library in four cases: the provider does not serve the
    // scope, the reader throws, the read does not complete, or the read is for another scope.
    // Cancellation still propagates.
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
        if (catalogReadResult !is GameArchiveCatalogReadResult.Completed || catalogReadResult.scope != scope) {
            return readCachedLibrary()
        }
        // Start of the local enrichment phase, timed in nanoseconds and logged in milliseconds
        // below; for example, 2_500_000 ns logs as durationMs=2.
        val phaseStartedAt = System.nanoTime()
        // Only game targets are indexed. A failing snapshot leaves the map null rather than empty,
        // which makes each card's locallyPlayable null (unknown) instead of false.
        val targetsById = runCatching { runtime.snapshot().targets.filter { it.kind == RuntimeTargetKind.GAME }.associateBy { it.toGameId() } }.getOrNull()
        // A failing catalog only loses the catalog covers; the read still succeeds.
        val catalogEntries = runCatching { catalog.observeCatalogEntries().first().associateBy(CatalogGameEntry::gameId) }.getOrElse { emptyMap() }
        // requireNotNull throws for a game whose remote index has no sha256. This is outside the
        // try above, so the read ends with an exception instead of the cached fallback.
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
            // cacheCloudCard returns false for a mismatched game id, a removed digest, an
            // unreadable record, an overflowing revision or three write conflicts. Any such game
            // is left out of the list, so each card shown here has a matching stored record.
            if (!cacheCloudCard(index.gameId, game)) return@forEach
            // latestObserved sets the card's state even when that version is not restorable. The
            // download candidate comes separately from latestRestorable, which may be null.
            val latest = index.latestObserved
            val restorable = index.latestRestorable
            val targetCover = targetsById?.get(index.gameId)
            // Any read result other than Found, including quarantined and unavailable records,
            // only means there is no local cover.
            val localRecord = (repositories.read(index.gameId) as? RepositoryRead.Found<*>)?.value
                as GameRecord?
            val catalogEntry = catalogEntries[index.gameId.value]
            // 封面优先级：本机记录 → 本机运行目标 → catalog 缓存。
            val effectiveCoverUrl =
                localRecord?.coverArtwork?.let(artwork::resolveUri)
                    ?: targetCover?.coverUrl?.takeUnless { it.isBlank() }
                    ?: catalogEntry?.coverUrl
            // versionCount counts every archive in the index, restorable or not. locallyPlayable
            // is true or false only when the runtime snapshot succeeded.
            coldCards +=
                CloudGameArchiveUi(
                    gameId = index.gameId,
                    title = index.displayName,
                    coverUrl = effectiveCoverUrl.orEmpty(),
                    latestObservedBackupId = latest.backupId,
                    state = latest.state,
                    storedBytes = latest.storedBytes,
                    updatedAtEpochMillis = latest.updatedAtEpochMillis,
                    downloadCandidateBackupId = restorable?.backupId,
                    downloadCandidateAtEpochMillis = restorable?.updatedAtEpochMillis,
                    versionCount = index.archives.size,
                    locallyPlayable = targetsById?.containsKey(index.gameId),
                )
        }
        Log.i(
            "WinNsArchiveTransfer",
            "catalog stage=local_enrichment durationMs=${(System.nanoTime() - phaseStartedAt) / 1_000_000} itemCount=${coldCards.size}",
        )
        // The quarantined count comes from the catalog reader, not from local scans.
        return ArchiveLibraryReadResult.Loaded(
            games = coldCards,
            source = ArchiveLibrarySource.CLOUD_CONFIRMED,
            quarantinedRecordCount = catalogReadResult.quarantinedEntries,
        )
    }


    // Delegates to the removal record store; an IOException reaches the caller.
    @Throws(IOException::class)
    internal fun prepareCloudRecordRemoval(gameId: GameId, indexSha256: Sha256Digest) {
        removedCloudRecords.prepare(gameId, indexSha256)
    }

    // Delegates the cancellation for the game to the same store; an IOException also reaches the
    // caller.
    @Throws(IOException::class)
    internal fun cancelCloudRecordRemovalBeforeMutation(gameId: GameId) {
        removedCloudRecords.cancelBeforeMutation(gameId)
    }

    // Commits the removal first, then empties the local record's cloud list. Example: a record at
    // revision 7 is stored as revision 8 with the expectation Revision(7). The loop stops on a
    // missing or unreadable record, a list that is already empty, a successful write, or any write
    // result other than Conflict. Math.addExact throws ArithmeticException for a revision of
    // Long.MAX_VALUE.
    internal suspend fun acknowledgeRemovedCloudRecord(gameId: GameId) {
        removedCloudRecords.commit(gameId)
        // Clears the cloud archives of the record, re-reading it after a revision conflict.
        repeat(3) {
            val record = (repositories.read(gameId) as? RepositoryRead.Found)?.value ?: return
            if (record.cloudArchives.isEmpty()) return
            // updatedAt never moves backwards: with a clock of 900 and a stored value of 1000, the
            // record keeps 1000.
            val updated = record.copy(
                updatedAtEpochMillis = maxOf(clockMillis(), record.updatedAtEpochMillis),
                cloudArchives = emptyList(),
                revision = Math.addExact(record.revision, 1L),
            )
            when (repositories.store(updated, RecordExpectation.Revision(record.revision))) {
                is RepositoryWrite.Stored -> return
                is RepositoryWrite.Conflict -> Unit
                else -> return
            }
        }
    }

    // Builds the library purely from local records that have at least one cloud card and are not
    // marked removed. Only the game scan is required; a failing installation scan, runtime
    // snapshot or catalog only degrades playability and covers.
    suspend fun readCachedLibrary(): ArchiveLibraryReadResult {
        val gameScan = repositories.scan()
        if (gameScan !is RepositoryScanResult.Completed) {
            return ArchiveLibraryReadResult.Unavailable
        }
        // The scan with a null gameId is read as installation records. When it is not Completed,
        // installations is empty and locallyPlayable is reported as null below.
        val installationScan = repositories.scan(gameId = null)
        val installations =
            (installationScan as? RepositoryScanResult.Completed)?.scan?.records.orEmpty()
        // Unlike the cloud read, every target kind is mapped here. associateBy keeps the last
        // target when two share a game id, and only GAME targets count as playable below.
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
                // maxWith cannot fail because the filter above kept only records with cloud
                // archives. Ties on updatedAtEpochMillis go to the larger backup id string: cards
                // "backup-a" and "backup-b", both at 1000, pick "backup-b".
                val latest = archives.maxWith(
                    compareBy(CloudArchiveCard::updatedAtEpochMillis, { it.backupId.value })
                )
                // Newest restorable card by the same ordering, or null when none is restorable,
                // which leaves the download candidate empty.
                val restorable = archives
                    .filter { it.state == CloudArchiveState.RESTORABLE }
                    .maxWithOrNull(
                        compareBy(CloudArchiveCard::updatedAtEpochMillis, { it.backupId.value })
                    )
                val target = runtimeTargets[record.gameId]
                val catalogEntry = catalogSnapshot[record.gameId.value]
                // Cover order: local artwork, then a non-blank runtime target cover, then the
                // catalog cover, else an empty string.
                CloudGameArchiveUi(
                    gameId = record.gameId,
                    title = record.displayName,
                    coverUrl = record.coverArtwork?.let { artwork.resolveUri(it) }
                        ?: target?.coverUrl?.takeUnless { it.isBlank() }
                        ?: catalogEntry?.coverUrl.orEmpty(),
                    latestObservedBackupId = latest.backupId,
                    state = latest.state,
                    storedBytes = latest.storedBytes,
                    updatedAtEpochMillis = latest.updatedAtEpochMillis,
                    downloadCandidateBackupId = restorable?.backupId,
                    downloadCandidateAtEpochMillis = restorable?.updatedAtEpochMillis,
                    versionCount = record.cloudArchives.size,
                    locallyPlayable = if (installationScan is RepositoryScanResult.Completed) {
                        // Playable when any installation record of this game is PLAYABLE or the
                        // runtime has a GAME target for it.
                        installations.any { installation ->
                            installation.gameId == record.gameId &&
                                installation.state == InstallationState.PLAYABLE
                        } || target?.kind == RuntimeTargetKind.GAME
                    } else {
                        null
                    },
                )
            }
        // Quarantined counts from both scans are added, and a failing installation scan adds
        // nothing. Example: 2 quarantined game records and 1 quarantined installation give 3.
        val warnings = gameScan.scan.quarantined.size +
            ((installationScan as? RepositoryScanResult.Completed)?.scan?.quarantined?.size ?: 0)
        return ArchiveLibraryReadResult.Loaded(
            games = items,
            source = ArchiveLibrarySource.LOCAL_CACHE_ONLY,
            quarantinedRecordCount = warnings,
        )
    }


    // Lists installed games that can be archived. A candidate is a game target from the runtime
    // snapshot whose archive source resolves Ready and whose title passes normalizedDisplayName. A
    // failing snapshot makes the whole list Unavailable, while a failing catalog only loses
    // fallback covers.
    suspend fun readLocalCandidates(): LocalGameArchiveCandidatesReadResult {
        val snapshot = try {
            runtime.snapshot()
        } catch (throwable: Exception) {
            return LocalGameArchiveCandidatesReadResult.Unavailable
        }
        // Several targets can map to one game id, and only the first one seen is considered. If
        // that first target is not archivable, the game is dropped even when a later target for it
        // would be.
        val seen = mutableSetOf<GameId>()
        val catalogEntries = try {
            catalog.observeCatalogEntries().first().associateBy { it.gameId }
        } catch (throwable: Throwable) {
            emptyMap()
        }
        val candidates = snapshot.targets.mapNotNull { target ->
            if (target.kind != RuntimeTargetKind.GAME) return@mapNotNull null
            val gameId = target.toGameId()
            if (!seen.add(gameId)) return@mapNotNull null
            val source = targets.resolveArchiveSource(target.id)
            if (source !is CaltaniaArchiveTargetResult.Ready) return@mapNotNull null
            val displayName = normalizedDisplayName(target.title) ?: return@mapNotNull null
            // A blank target cover falls back to the catalog cover, then to an empty string.
            LocalGameArchiveCandidateUi(
                gameId = gameId,
                title = displayName,
                coverUrl = target.coverUrl.takeIf { it.isNotBlank() } ?: catalogEntries[gameId.value]?.coverUrl.orEmpty(),
            )
        }
        return LocalGameArchiveCandidatesReadResult.Loaded(candidates)
    }

    // Returns the stored descriptor only when it names the requested task id; any read problem or
    // mismatch gives null. No lock is taken.
    internal suspend fun descriptorForAcceptance(requestId: TransferTaskId): GameArchiveOperationDescriptor? {
        val read = (descriptors.readTask(requestId) as? GameArchiveOperationDescriptorRead.Found)?.descriptor
        return read?.takeIf { it.taskId == requestId }
    }

    // The destination options are keyed by a display name. It comes from the local record, or, for
    // a game with no record, from its single local target or its catalog entry. An unavailable or
    // quarantined record, a missing name, or a name rejected by normalizedDisplayName gives
    // Unavailable.
    suspend fun readRestoreDestinationOptions(gameId: GameId): GameArchiveRestoreDestinationOptionsResult {
        val targetName = when (val read = repositories.read(gameId)) {
            is RepositoryRead.Found -> read.value.displayName
            RepositoryRead.Missing -> exactLocalTarget(gameId)?.title ?: runCatching { catalog.getCatalogEntry(gameId.value)?.title }.getOrNull()
            is RepositoryRead.Unavailable, is RepositoryRead.Quarantined -> null
        }?.let(::normalizedDisplayName) ?: return GameArchiveRestoreDestinationOptionsResult.Unavailable
        return restoreDestinations.listOptions(gameId, targetName)
    }


    // Runs under the preparation lock. Reuses the game's single pending upload generation when
    // there is one, otherwise creates a new descriptor. Either way, the descriptor must be an
    // upload in the caller's scope before a task record is persisted for it.
    private suspend fun prepareUploadLocked(
        provider: GameArchiveProviderPort,
        scope: ProviderArchiveScope,
        gameId: GameId,
        beforePersistNewUpload: (suspend (GameArchiveOperationDescriptor) -> Boolean)?,
    ): GameArchiveTaskPreparationResult {
        if (provider.providerId != scope.providerId) {
            return prepareRejected(BackupIssue.BAIDU_ACCOUNT_MISMATCH)
        }
        val existing = when (val read = readPendingUploadGeneration(gameId)) {
            is PendingUploadGeneration.Found -> {
                // A pending generation is reused as is, so a hook meant for a new upload cannot apply.
                if (beforePersistNewUpload != null) {
                    return prepareRejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
                }
                read.descriptor
            }

            PendingUploadGeneration.Unavailable -> return prepareRejected(
                BackupIssue.TASK_STORE_UNAVAILABLE,
            )

            PendingUploadGeneration.Vacant -> when (val generation = createUploadGeneration(provider, scope, gameId)) {
                is UploadGenerationCreation.Created -> generation.descriptor
                is UploadGenerationCreation.Rejected -> return prepareRejected(generation.issue)
            }
        }
        // A reused descriptor from another scope is reported as an account mismatch rather than
        // leading to a second generation.
        if (existing.kind != GameArchiveOperationKind.UPLOAD || existing.scope != scope) {
            return prepareRejected(BackupIssue.BAIDU_ACCOUNT_MISMATCH)
        }
        // The hook is bound to this descriptor, so the persisting step can call it with no
        // argument; without a hook the authorization is null.
        val authorization: (suspend () -> Boolean)? = beforePersistNewUpload?.let { authorize ->
            suspend { authorize(existing) }
        }
        // persistUploadAfterAuthorization receives the optional authorization and the persist
        // step; the task record itself is written by persistPreparedTask.
        return persistUploadAfterAuthorization(authorization) {
            persistPreparedTask(existing, TransferTaskKind.GAME_ARCHIVE_UPLOAD)
        }
    }

    // Finds the pending upload for a game among all task records. The result is Unavailable for
    // any quarantined task record, an ambiguous selection, or a reused task whose descriptor
    // cannot be read or does not match. Unavailable blocks preparation instead of starting a new
    // generation beside a doubtful one.
    private suspend fun readPendingUploadGeneration(gameId: GameId): PendingUploadGeneration =
        when (val scan = taskRepository.scan(true)) {
            is RepositoryScanResult.Completed -> {
                if (scan.scan.quarantined.isNotEmpty()) {
                    PendingUploadGeneration.Unavailable
                } else {
                    when (val selection = selectPendingUploadTask(scan.scan.records, gameId)) {
                        PendingUploadTaskSelection.Allocate -> PendingUploadGeneration.Vacant
                        PendingUploadTaskSelection.Ambiguous -> PendingUploadGeneration.Unavailable
                        is PendingUploadTaskSelection.Reuse -> {
                            val task = selection.task
                            // Only a Found descriptor can be reused; missing, corrupt and
                            // unreadable descriptors all end the scan as Unavailable.
                            val descriptor = when (val read = descriptors.readTask(task.taskId)) {
                                is GameArchiveOperationDescriptorRead.Found -> read.descriptor
                                GameArchiveOperationDescriptorRead.Missing,
                                GameArchiveOperationDescriptorRead.Corrupt,
                                GameArchiveOperationDescriptorRead.Unavailable,
                                -> return PendingUploadGeneration.Unavailable
                            }
                            // The stored descriptor must match the reused task and the current archive policy.
                            if (descriptor.kind != GameArchiveOperationKind.UPLOAD ||
                                descriptor.taskId != task.taskId ||
                                descriptor.gameId != task.gameId ||
                                descriptor.rootContext.idempotencyKey != task.idempotencyKey ||
                                descriptor.requestSha256 != task.requestSha256 ||
                                descriptor.createdAtEpochMillis != task.createdAtEpochMillis ||
                                task.effectivePolicySha256 != ARCHIVE_POLICY_SHA256
                            ) {
                                // Any differing field stops reuse, for example a task persisted
                                // under another archive policy digest.
                                PendingUploadGeneration.Unavailable
                            } else {
                                PendingUploadGeneration.Found(descriptor)
                            }
                        }
                    }
                }
            }

            is RepositoryScanResult.Unavailable -> PendingUploadGeneration.Unavailable
        }

    // Checks run in order: exactly one local game target, a valid title, a Ready archive source,
    // then a provider query for the game index. Only after all of them pass is the descriptor
    // stored.
    private suspend fun createUploadGeneration(
        provider: GameArchiveProviderPort,
        scope: ProviderArchiveScope,
        gameId: GameId,
    ): UploadGenerationCreation {
        val target = exactLocalTarget(gameId) ?: return UploadGenerationCreation.Rejected(
            BackupIssue.LOCAL_GAME_NOT_AVAILABLE,
        )
        val displayName = normalizedDisplayName(target.title) ?: return UploadGenerationCreation.Rejected(
            BackupIssue.LOCAL_GAME_NOT_AVAILABLE,
        )
        if (targets.resolveArchiveSource(target.id) !is CaltaniaArchiveTargetResult.Ready) {
            return UploadGenerationCreation.Rejected(BackupIssue.LOCAL_GAME_NOT_AVAILABLE)
        }
        // The skeleton carries fresh random ids and the deferred manifest digest; its root context
        // is also used for the index query below.
        val descriptor = newUploadDescriptorSkeleton(scope, gameId, target.id, displayName)
        val query = RemoteArchiveQuery(
            descriptor.rootContext,
            GameArchiveLayoutV1.gameIndex(gameId),
            scope,
        )
        // A provider failure is mapped to an issue and blocks the generation; a Success whose
        // value is not Found lets creation go on.
        when (val result = provider.query(query)) {
            is ProviderCallResult.Failure -> return UploadGenerationCreation.Rejected(
                result.failure.toBackupIssue(),
            )

            is ProviderCallResult.Success -> {
                // An archive already on the provider blocks a new upload generation.
                if (result.value is RemoteArchiveQueryResult.Found) {
                    return UploadGenerationCreation.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
                }
            }
        }
        // An Existing descriptor is accepted like a newly Created one. Conflicts and store errors
        // give TASK_STORE_UNAVAILABLE.
        return when (val created = descriptors.createIfAbsent(descriptor)) {
            is GameArchiveOperationDescriptorCreate.Created ->
                UploadGenerationCreation.Created(created.descriptor)

            is GameArchiveOperationDescriptorCreate.Existing ->
                UploadGenerationCreation.Created(created.descriptor)

            is GameArchiveOperationDescriptorCreate.Conflict,
            GameArchiveOperationDescriptorCreate.Corrupt,
            GameArchiveOperationDescriptorCreate.Unavailable,
            -> UploadGenerationCreation.Rejected(BackupIssue.TASK_STORE_UNAVAILABLE)
        }
    }

    // Runs under the preparation lock. A pending restore generation for the same game and backup
    // is reused as stored, so a different destination selection on a later call does not change
    // it. Otherwise a new generation is created from the remote card.
    private suspend fun prepareRestoreLocked(
        provider: GameArchiveProviderPort,
        scope: ProviderArchiveScope,
        gameId: GameId,
        backupId: BackupId,
        destinationSelectionId: String?,
    ): GameArchiveTaskPreparationResult {
        if (provider.providerId != scope.providerId)
            return prepareRejected(BackupIssue.BAIDU_ACCOUNT_MISMATCH)
        val pending = readPendingRestoreGeneration(gameId = gameId, backupId = backupId)
        val descriptor =
            when (pending) {
                is PendingRestoreGeneration.Found -> pending.descriptor
                PendingRestoreGeneration.Vacant ->
                    when (
                        val creation =
                            createRestoreGeneration(
                                provider = provider,
                                scope = scope,
                                gameId = gameId,
                                backupId = backupId,
                                destinationSelectionId = destinationSelectionId,
                            )
                    ) {
                        is RestoreGenerationCreation.Created -> creation.descriptor
                        is RestoreGenerationCreation.Rejected ->
                            return prepareRejected(creation.issue)
                    }
                PendingRestoreGeneration.Unavailable ->
                    return prepareRejected(BackupIssue.TASK_STORE_UNAVAILABLE)
            }
        // Even a reused descriptor must be a restore in the caller's scope for the requested
        // backup; otherwise the call is rejected as an account mismatch.
        if (
            descriptor.kind != GameArchiveOperationKind.RESTORE ||
                descriptor.scope != scope ||
                descriptor.backupId != backupId
        ) {
            return prepareRejected(BackupIssue.BAIDU_ACCOUNT_MISMATCH)
        }
        // Restores have no authorization hook; the task record is persisted directly.
        return persistPreparedTask(
            descriptor = descriptor,
            kind = TransferTaskKind.GAME_ARCHIVE_RESTORE,
        )
    }

    // Collects every restore task of this game that owns an operation generation and checks its
    // descriptor. One bad descriptor among them, even for another backup, makes the whole result
    // Unavailable.
    private suspend fun readPendingRestoreGeneration(
        gameId: GameId,
        backupId: BackupId,
    ): PendingRestoreGeneration {
        val scan =
            when (val scanResult = taskRepository.scan(true)) {
                is RepositoryScanResult.Completed -> scanResult.scan
                is RepositoryScanResult.Unavailable ->
                    return PendingRestoreGeneration.Unavailable
            }
        if (scan.quarantined.isNotEmpty()) return PendingRestoreGeneration.Unavailable
        // Keeps the checked descriptor of each candidate, so the selected task maps back to it
        // without another read.
        val descriptorsByTask = LinkedHashMap<TransferTaskId, GameArchiveOperationDescriptor>()
        val candidates =
            scan.records
                .filter { task ->
                    task.kind == TransferTaskKind.GAME_ARCHIVE_RESTORE &&
                        task.gameId == gameId &&
                        task.ownsOperationGeneration
                }
                .map { task ->
                    when (val read = descriptors.readTask(task.taskId)) {
                        is GameArchiveOperationDescriptorRead.Found -> {
                            val descriptor = read.descriptor
                            // The stored descriptor must describe exactly this task under the current policy.
                            if (
                                descriptor.kind != GameArchiveOperationKind.RESTORE ||
                                    descriptor.taskId != task.taskId ||
                                    descriptor.gameId != task.gameId ||
                                    descriptor.rootContext.idempotencyKey != task.idempotencyKey ||
                                    descriptor.requestSha256 != task.requestSha256 ||
                                    descriptor.createdAtEpochMillis != task.createdAtEpochMillis ||
                                    task.effectivePolicySha256 != ARCHIVE_POLICY_SHA256
                            ) {
                                return PendingRestoreGeneration.Unavailable
                            }
                            descriptorsByTask[task.taskId] = descriptor
                            PendingRestoreTaskCandidate(task, descriptor.backupId)
                        }
                        GameArchiveOperationDescriptorRead.Missing,
                        GameArchiveOperationDescriptorRead.Corrupt,
                        GameArchiveOperationDescriptorRead.Unavailable ->
                            return PendingRestoreGeneration.Unavailable
                    }
                }
        val selection =
            selectPendingRestoreTask(
                candidates = candidates,
                gameId = gameId,
                backupId = backupId,
            )
        // No candidate for this backup means a new generation is allocated. An ambiguous selection
        // blocks preparation.
        return when (selection) {
            PendingRestoreTaskSelection.Allocate -> PendingRestoreGeneration.Vacant
            PendingRestoreTaskSelection.Ambiguous -> PendingRestoreGeneration.Unavailable
            is PendingRestoreTaskSelection.Reuse -> {
                // A selected task without a recorded descriptor yields Unavailable rather than an
                // exception.
                val descriptor =
                    descriptorsByTask[selection.task.taskId]
                        ?: return PendingRestoreGeneration.Unavailable
                PendingRestoreGeneration.Found(descriptor)
            }
        }
    }

    // Builds a restore descriptor only when two conditions hold. The current remote card must list
    // the backup exactly once, as restorable and with a manifest digest. The destination must be
    // bound and then authorized.
    private suspend fun createRestoreGeneration(
        provider: GameArchiveProviderPort,
        scope: ProviderArchiveScope,
        gameId: GameId,
        backupId: BackupId,
        destinationSelectionId: String?,
    ): RestoreGenerationCreation = when (val remoteCard = readExactRemoteCard(provider, scope, gameId)) {
        is RemoteCardLookup.Failed -> RestoreGenerationCreation.Rejected(remoteCard.issue)
        RemoteCardLookup.MissingOrInvalid -> RestoreGenerationCreation.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
        is RemoteCardLookup.Found -> {
            // Filtering first and then taking singleOrNull rejects both a missing backup and one
            // listed twice.
            val version = remoteCard.card.index.archives
                .filter { archive -> archive.backupId == backupId }
                .singleOrNull()
            if (version == null ||
                version.state != CloudArchiveState.RESTORABLE ||
                version.manifestSha256 == null
            ) {
                RestoreGenerationCreation.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
            } else {
                // The game's single local target, if any, is offered to the binding as a
                // compatible shortcut target. Without one, the explicit selection and the
                // destination port decide.
                val sourceTarget = exactLocalTarget(gameId)
                val destinationResult = restoreDestinations.bind(
                    gameId = gameId,
                    displayName = remoteCard.card.index.displayName,
                    explicitSelectionId = destinationSelectionId,
                    compatibleShortcutTargetId = sourceTarget?.id,
                )
                when (destinationResult) {
                    GameArchiveRestoreDestinationBindingResult.SelectionRequired ->
                        RestoreGenerationCreation.Rejected(BackupIssue.RESTORE_DESTINATION_REQUIRED)
                    GameArchiveRestoreDestinationBindingResult.Rejected ->
                        RestoreGenerationCreation.Rejected(BackupIssue.RESTORE_DESTINATION_UNAVAILABLE)
                    is GameArchiveRestoreDestinationBindingResult.Bound -> {
                        val destination = destinationResult.binding
                        // The completion time is the remote version's update time, and the target
                        // id comes from the bound destination, which execution authorizes again.
                        val candidate = newRestoreDescriptor(
                            scope = scope,
                            gameId = gameId,
                            backupId = backupId,
                            targetId = destination.planTargetId(gameId),
                            displayName = remoteCard.card.index.displayName,
                            completedAtEpochMillis = version.updatedAtEpochMillis,
                            manifestSha256 = requireNotNull(version.manifestSha256),
                            restoreDestination = destination,
                        )
                        // Authorization is checked before storing, so a generation is only written
                        // for a destination that authorizes now.
                        if (authorizeRestore(candidate) !is CaltaniaArchiveDestinationResult.Authorized) {
                            RestoreGenerationCreation.Rejected(BackupIssue.RESTORE_DESTINATION_UNAVAILABLE)
                        } else {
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


    /**
     * Runs a prepared restore task: reads the remote card, authorizes the destination, restores
     * the archive and verifies the restored game's launch binding before recording the outcome.
     */
    private suspend fun executeRestoreLocked(
        provider: GameArchiveProviderPort,
        descriptor: GameArchiveOperationDescriptor,
    ): GameArchiveTaskExecutionResult {
        // The task record must agree with the descriptor before any remote work. An already
        // succeeded task returns success without contacting the provider.
        when (val prepared = prepareTaskForExecution(descriptor, TransferTaskKind.GAME_ARCHIVE_RESTORE)) {
            PreparedExecution.AlreadySucceeded -> return succeeded(descriptor.taskId)
            is PreparedExecution.Rejected -> return rejected(descriptor.taskId, prepared.issue)
            is PreparedExecution.Ready -> Unit
        }
        // Telemetry starts before the try and is closed in the matching finally, on every return
        // and throw.
        val telemetry = GameArchiveRestoreTelemetry(descriptor.taskId.value)
        telemetry.start()
        try {
        // The card is read afresh, so any change to the remote index since preparation is seen
        // here.
        val card = when (
            val lookup = readExactRemoteCard(provider, descriptor.scope, descriptor.gameId)
        ) {
            is RemoteCardLookup.Found -> lookup.card
            is RemoteCardLookup.Failed -> return failActiveTask(
                descriptor.taskId,
                lookup.transfer.code,
                lookup.transfer.retryable,
                lookup.issue,
            )

            RemoteCardLookup.MissingOrInvalid -> return failActiveTask(
                descriptor.taskId,
                TransferFailureCode.INTEGRITY_FAILED,
                retryable = false,
                BackupIssue.ARCHIVE_ACTION_REJECTED,
            )
        }
        val remoteVersion = card.index.archives.singleOrNull { it.backupId == descriptor.backupId }
        // The backup must still be listed exactly once, still be restorable, and still carry the
        // manifest digest recorded at preparation. A null version fails the first test, and any
        // mismatch is a non-retryable integrity failure.
        if (
            remoteVersion?.state != CloudArchiveState.RESTORABLE ||
            remoteVersion.manifestSha256?.equals(descriptor.manifestObjectSha256) != true
        ) {
            return failActiveTask(
                descriptor.taskId,
                TransferFailureCode.INTEGRITY_FAILED,
                retryable = false,
                BackupIssue.ARCHIVE_ACTION_REJECTED,
            )
        }
        // A destination that no longer authorizes is recorded as SOURCE_CHANGED, not retryable.
        val authorization = when (val authorized = authorizeRestore(descriptor)) {
            is CaltaniaArchiveDestinationResult.Authorized -> authorized.authorization
            is CaltaniaArchiveDestinationResult.Rejected -> return failActiveTask(
                taskId = descriptor.taskId,
                code = TransferFailureCode.SOURCE_CHANGED,
                retryable = false,
                issue = BackupIssue.RESTORE_DESTINATION_UNAVAILABLE,
            )
        }
        // Set by the materializer when it reports a space shortage. It is rethrown only when the
        // restore failure itself carries no space details.
        var capturedSpaceFailure: StorageSpaceRequiredException? = null
        // The latest root progress is kept so each stored checkpoint persists it on the task.
        var restoredBytes = 0L
        val executor = GameArchiveRestoreExecutor(
            provider = provider,
            checkpoints = checkpoints,
            observer = ArchiveTransferProgressObserver {
                // Persists the latest restoredBytes with zero objects. A failing write is
                // swallowed, so saving progress never fails the restore.
                runCatching { taskDriver.recordProgress(descriptor.taskId, restoredBytes, 0L) }
            },
            onRootProgress = { current, total ->
                restoredBytes = current
                telemetry.recordProgress(current, total)
            },
            beforeMaterialization = { taskDriver.enterCommitting(descriptor.taskId) },
            timingObserver = archiveTransferTimingObserver,
            onNewDownloadedBytes = telemetry::recordDownloadedBytes,
            onPhaseChanged = telemetry::recordPhase,
        )
        // The materializer writes into the authorized destination and reports preparation and
        // commit progress to telemetry.
        val request = GameArchiveRestoreRequest(
            restoreTaskId = descriptor.taskId,
            scope = descriptor.scope,
            rootContext = descriptor.rootContext,
            card = card,
            backupId = descriptor.backupId,
            staging = restoreStaging,
            materializer = CaltaniaGameArchiveMaterializer(
                authorization = authorization,
                onPreparationProgress = telemetry::preparingFiles,
                commitObserver = object : GameArchiveMaterializationCommitObserver {
                    override fun onProgress(progress: GameArchiveMaterializationCommitProgress) = telemetry.committing(progress)
                },
                onSpaceRequired = { capturedSpaceFailure = it },
                storageVolumeId = { path -> androidStorageVolumeId(context, path) },
            ),
        )

        return when (val restored = executor.execute(request)) {
            is GameArchiveRestoreResult.Restored -> {
                // The restored manifest must be exactly the requested backup of this game.
                val restoredObjectSha =
                    Sha256Digest.ofBytes(ArchiveManifestJson.encode(restored.manifest))
                // Beyond the ids, the manifest is re-encoded and hashed, and that digest must
                // equal the one recorded at preparation.
                if (
                    !restoredObjectSha.equals(descriptor.manifestObjectSha256) ||
                    !restored.manifest.backupId.equals(descriptor.backupId) ||
                    !restored.manifest.gameId.equals(descriptor.gameId)
                ) {
                    return failActiveTask(
                        descriptor.taskId,
                        TransferFailureCode.INTEGRITY_FAILED,
                        retryable = false,
                        BackupIssue.ARCHIVE_ACTION_REJECTED,
                    )
                }
                // Best effort: may create a shortcut and binding for the restored folder. It
                // swallows its own failures, so the checks that follow decide the outcome.
                ensurePlayableBindingForRestoredGame(authorization, descriptor)
                // The restored folder must be the root of exactly one game target of this game. A
                // failing snapshot or resolver gives null.
                val playableTargetId = runCatching {
                    restoredArchivePlayableTargetId(
                        gameId = descriptor.gameId,
                        destination = authorization.destination,
                        runtimeTargets = runtime.snapshot().targets,
                        resolveGameRoot = {
                            (targets.resolveArchiveDestinationSource(it) as? CaltaniaArchiveTargetResult.Ready)?.target?.gameRoot
                        },
                    )
                }.getOrNull()
                // The target id must parse as a shortcut target id that has a container id. A null
                // from either step fails the task as LAUNCH_BINDING_REQUIRED.
                val playableContainerId = playableTargetId
                    ?.let { CaltaniaShortcutTargetId.parse(it) }
                    ?.containerId
                if (
                    playableTargetId == null ||
                    playableContainerId == null
                ) {
                    return failActiveTask(
                        descriptor.taskId,
                        TransferFailureCode.LAUNCH_BINDING_REQUIRED,
                        retryable = false,
                        BackupIssue.RESTORE_LAUNCH_BINDING_REQUIRED,
                    )
                }
                // The binding is written and then read back; any failure counts as unverified.
                val bindingVerified = runCatching {
                    // Writes the binding for the game and container, with the playable target as
                    // the fallback.
                    val binding = CaltaniaGameContainerBindingPort(context)
                    val write = binding.bind(
                        gameId = descriptor.gameId,
                        fallbackTargetId = playableTargetId,
                        containerId = playableContainerId,
                    )
                    // Verified only if four checks pass: the write was Bound, a fresh snapshot
                    // still resolves the same playable target, exactly one selected and enabled
                    // option in the written snapshot points at it, and it is the preferred target
                    // among the current targets. Example: two selected options for the target
                    // count as 2, so the check fails.
                    write is GameContainerBindingWriteResult.Bound &&
                        runtime.snapshot().targets.let { currentTargets ->
                            restoredArchivePlayableTargetId(
                                gameId = descriptor.gameId,
                                destination = authorization.destination,
                                runtimeTargets = currentTargets,
                                resolveGameRoot = {
                                    (targets.resolveArchiveDestinationSource(it) as? CaltaniaArchiveTargetResult.Ready)?.target?.gameRoot
                                },
                            ) == playableTargetId &&
                                write.snapshot.options.count {
                                    it.selected &&
                                        it.enabled &&
                                        it.targetId == playableTargetId
                                } == 1 &&
                                binding.preferredTargetId(
                                    gameId = descriptor.gameId,
                                    availableTargetIds = currentTargets.map { it.id },
                                ) == playableTargetId
                        }
                }.getOrDefault(false)
                if (!bindingVerified) {
                    return failActiveTask(
                        descriptor.taskId,
                        TransferFailureCode.LAUNCH_BINDING_REQUIRED,
                        retryable = false,
                        BackupIssue.RESTORE_LAUNCH_BINDING_REQUIRED,
                    )
                }
                // Success records the manifest's declared stored bytes, its object count and the
                // manifest digest from the descriptor.
                val recorded = taskDriver.recordSucceeded(
                    taskId = descriptor.taskId,
                    confirmedBytes = restored.manifest.declaredStoredBytes,
                    confirmedObjects = restored.manifest.objects.size.toLong(),
                    contentDigest = descriptor.manifestObjectSha256,
                )
                // If the success cannot be written, the files are already restored on disk, but
                // the call still reports a task store problem.
                if (recorded) {
                    succeeded(descriptor.taskId)
                } else {
                    rejected(descriptor.taskId, BackupIssue.TASK_STORE_UNAVAILABLE)
                }
            }

            is GameArchiveRestoreResult.Failed -> {
                // A space shortage ends the call with StorageSpaceRequiredException, naming the
                // staging root as the volume. No task failure is recorded here, and
                // resumePreparedTask rethrows this exception type.
                val spaceFailure = restored.failure.storageSpaceRequired
                if (spaceFailure != null) {
                    throw StorageSpaceRequiredException(
                        requiredBytes = spaceFailure.requiredBytes,
                        availableBytes = spaceFailure.availableBytes,
                        volumePath = restoreStagingRoot,
                        phase = StorageSpacePhase.RESTORE,
                    )
                }
                // A shortage reported by the materializer is rethrown next, before the generic
                // mapping.
                capturedSpaceFailure?.let { throw it }
                val failure = restored.failure.toTransferFailure()
                taskDriver.recordFailure(
                    taskId = descriptor.taskId,
                    code = failure.code,
                    retryable = failure.retryable,
                )
                rejected(descriptor.taskId, restored.failure.toBackupIssue())
            }
        }
        } finally {
            telemetry.close()
        }
    }

    // Reads the whole catalog with a new lookup context and picks this game's card. It is used by
    // restore preparation, restore execution and the upload preflight.
    private suspend fun readExactRemoteCard(
        provider: GameArchiveProviderPort,
        archiveScope: ProviderArchiveScope,
        gameId: GameId,
    ): RemoteCardLookup {
        return when (val result = GameArchiveCatalogReader(provider, timingObserver = catalogTimingObserver).read(
            context = newReadContext("lookup"),
            scope = archiveScope,
        )) {
            is GameArchiveCatalogReadResult.Completed -> {
                // A result for another scope is treated as missing.
                if (result.scope != archiveScope) return RemoteCardLookup.MissingOrInvalid
                // Exactly one card must belong to the game; duplicates count as invalid.
                val matches = result.games.filter { it.index.gameId == gameId }
                matches.singleOrNull()?.let(RemoteCardLookup::Found) ?: RemoteCardLookup.MissingOrInvalid
            }
            is GameArchiveCatalogReadResult.Failed -> {
                // A catalog failure without a provider failure is a non-retryable integrity
                // failure; with one, the provider failure is mapped.
                val failure = result.failure.providerFailure
                if (failure == null) {
                    RemoteCardLookup.Failed(
                        mapped(TransferFailureCode.INTEGRITY_FAILED, false),
                        BackupIssue.ARCHIVE_ACTION_REJECTED,
                    )
                } else {
                    RemoteCardLookup.Failed(failure.toTransferFailure(), failure.toBackupIssue())
                }
            }
        }
    }

    // Ensures a task record exists for the descriptor under the current archive policy digest. An
    // already succeeded task still counts as prepared, and execution then reports success at once.
    private suspend fun persistPreparedTask(
        descriptor: GameArchiveOperationDescriptor,
        kind: TransferTaskKind,
    ): GameArchiveTaskPreparationResult {
        return when (
            taskDriver.ensurePersistedTask(
                taskId = descriptor.taskId,
                kind = kind,
                gameId = descriptor.gameId,
                idempotencyKey = descriptor.rootContext.idempotencyKey,
                requestSha256 = descriptor.requestSha256,
                effectivePolicySha256 = ARCHIVE_POLICY_SHA256,
                createdAtEpochMillis = descriptor.createdAtEpochMillis,
            )
        ) {
            is ArchiveTaskPreparation.Ready,
            ArchiveTaskPreparation.AlreadySucceeded,
            -> GameArchiveTaskPreparationResult.Prepared(descriptor.taskId)
            // A record whose identity differs, or that is not runnable, rejects preparation. A
            // store that cannot be read reports TASK_STORE_UNAVAILABLE.
            ArchiveTaskPreparation.IdentityMismatch,
            ArchiveTaskPreparation.NotRunnable,
            -> prepareRejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
            ArchiveTaskPreparation.StorageUnavailable -> prepareRejected(BackupIssue.TASK_STORE_UNAVAILABLE)
        }
    }

    // Checks the task record first, then takes an upload lease on the game from the shared source
    // run gate. The lease is held for the whole upload and closed in the finally.
    private suspend fun executeUploadLocked(
        provider: GameArchiveProviderPort,
        descriptor: GameArchiveOperationDescriptor,
        beforeLocalRelease: suspend () -> BackupIssue?,
    ): GameArchiveTaskExecutionResult {
        val kind = TransferTaskKind.GAME_ARCHIVE_UPLOAD
        val preparationResult = prepareTaskForExecution(descriptor, kind)
        when (preparationResult) {
            PreparedExecution.AlreadySucceeded -> return succeeded(descriptor.taskId)
            is PreparedExecution.Rejected -> return rejected(descriptor.taskId, preparationResult.issue)
            is PreparedExecution.Ready -> Unit
        }
        // A null lease means the gate refused it. This is recorded as non-retryable GAME_RUNNING
        // and reported as the local game running.
        val sourceLease = GameArchiveSourceRunGate.shared.tryAcquireUpload(descriptor.gameId)
            ?: run {
                taskDriver.recordFailure(descriptor.taskId, TransferFailureCode.GAME_RUNNING, retryable = false)
                return rejected(descriptor.taskId, BackupIssue.LOCAL_GAME_RUNNING)
            }
        try {
            return executeUploadWithSourceRunLease(
                provider = provider,
                descriptor = descriptor,
                beforeLocalRelease = beforeLocalRelease,
            )
        } finally {
            sourceLease.close()
        }
    }



    // Best-effort launch setup for a restored folder. If a runtime recipe file was restored, it is
    // applied to the container. Otherwise, unless a shortcut in this container already carries
    // this game id, a .desktop shortcut for the main executable is written and bound to the game.
    // Any exception is logged and dropped.
    private suspend fun ensurePlayableBindingForRestoredGame(
        authorization: CaltaniaArchiveDestinationAuthorization,
        descriptor: GameArchiveOperationDescriptor,
    ) {
        try {
            val rootFile = authorization.destination.toFile()
            // There is nothing to set up when the destination is not an existing directory.
            if (!rootFile.exists() || !rootFile.isDirectory) return

            val containerManager = ContainerManager(context)
            // The container id comes from the destination binding, else from parsing the
            // authorization's target id. With neither, or with no such container, the method
            // returns quietly.
            val containerId = authorization.restoreDestinationBinding?.containerId
                ?: com.caltania.winns.backup.archive.CaltaniaShortcutTargetId.parse(authorization.targetId)?.containerId
                ?: return
            val container = containerManager.getContainerById(containerId) ?: return

            // 1. Runtime recipe recovery path
            if (Files.exists(authorization.destination.resolve(GameArchiveRuntimeRecipe.path.value))) {
                // The recipe path wins: after applying it, the shortcut path is skipped entirely.
                GameArchiveRuntimeRecipe.restore(
                    context,
                    authorization.destination,
                    containerId,
                    descriptor.gameId,
                )
                return
            }

            // 2. Desktop shortcut recovery path
            val bindings = containerManager.loadShortcuts(null).filter { it.container != null && it.container.id == containerId }
            // Either extra key equal to the game id counts. The shortcut written below sets both
            // keys, which a later call checks here.
            val alreadyBoundToThisGame = bindings.any { shortcut ->
                shortcut.getExtra("canonicalGameId") == descriptor.gameId.value ||
                    shortcut.getExtra("winnsCanonicalGameId") == descriptor.gameId.value
            }
            if (alreadyBoundToThisGame) {
                return
            }

            // Without a main executable found in the folder, no shortcut is written.
            val mainExe = HandheldGameFolderScanner.findMainExeInFolder(rootFile) ?: return
            val execPath = HandheldGameFolderScanner.toDosPath(mainExe)

            val entry = runCatching { catalog.getCatalogEntry(descriptor.gameId.value) }.getOrNull()
            // A blank or missing catalog title falls back to the folder name, and a missing cover
            // leaves the icon empty.
            val name = entry?.title?.ifBlank { rootFile.name } ?: rootFile.name
            val icon = entry?.coverUrl.orEmpty()

            // Create a standard Caltania .desktop shortcut in the container
            val userDir = container.userDir
            val desktopDir = File(userDir, "Desktop")
            if (!desktopDir.exists()) desktopDir.mkdirs()

            // Characters not allowed in Windows file names are removed: "A:B?" becomes "AB", and a
            // name left blank becomes "Game". An existing file of the same name is overwritten by
            // writeText below.
            val safeFileName = name.replace(Regex("""[\\/:*?"<>|]"""), "").trim().ifBlank { "Game" }
            val shortcutFile = File(desktopDir, "$safeFileName.desktop")

            // The Desktop Entry section carries the launch command for the DOS path and the
            // optional icon. The Extra Data section carries the game id keys checked above and the
            // cover URL when known.
            val shortcutContent = buildString {
                append("[Desktop Entry]\n")
                append("Name=$name\n")
                append("Exec=env WINEPREFIX=\"/home/xuser/.wine\" wine start.exe \"$execPath\"\n")
                append("Type=Application\n")
                append("StartupNotify=true\n")
                if (icon.isNotBlank()) append("Icon=$icon\n")
                append("StartupWMClass=${mainExe.name}\n")
                append("\n")
                append("[Extra Data]\n")
                append("canonicalGameId=${descriptor.gameId.value}\n")
                append("winnsCanonicalGameId=${descriptor.gameId.value}\n")
                if (icon.isNotBlank()) append("winnsCoverUrl=$icon\n")
                append("winnsDedicatedGameContainer=true\n")
                append("forceFullscreen=1\n")
            }
            shortcutFile.writeText(shortcutContent)

            val binding = CaltaniaGameContainerBindingPort(context)
            binding.bind(
                descriptor.gameId,
                "shortcut:$containerId:${shortcutFile.name}",
                containerId,
            )
        } catch (e: Exception) {
            // Errors are only logged; the restore path verifies the binding afterwards.
            Log.e("WinNsBaiduArchive", "Failed to auto-provision restored game shortcut", e)
        }
    }


    // Runs the upload while the source lease is held. It seeds live telemetry, builds a lazy plan,
    // publishes it, checks the published index, caches the card, releases local files and records
    // the outcome. Early failures remove the seeded telemetry; once the try below is entered, the
    // finally closes both telemetry and plan.
    private suspend fun executeUploadWithSourceRunLease(
        provider: GameArchiveProviderPort,
        descriptor: GameArchiveOperationDescriptor,
        beforeLocalRelease: suspend () -> BackupIssue?,
    ): GameArchiveTaskExecutionResult {
        val taskId = descriptor.taskId

        // Start the live telemetry from the stored checkpoint and the last known total, if any.
        val priorTasks = taskRepository.read(taskId) as? RepositoryRead.Found<TransferTask>
        val priorTask = priorTasks?.value
        // Telemetry from an earlier run in this process, if still registered; its total is used
        // only when it is positive.
        val priorTelemetry = TaskLiveTelemetryRegistry.get(taskId)
        val priorTelemetryBytes = priorTask?.checkpoint?.confirmedBytes ?: 0L
        val totalFromPrior = priorTelemetry?.totalTargetBytes?.takeIf { it > 0 } ?: 0L
        // With a known total, the start fraction is confirmed bytes over total, capped at 0.99:
        // 300 of 1000 gives 0.3, and 1000 of 1000 gives 0.99 rather than 1. With progress but no
        // total, the previous fraction is reused, or 0.005.
        val initialFraction: Float = if (totalFromPrior > 0L && priorTelemetryBytes > 0L) {
            (priorTelemetryBytes.toDouble() / totalFromPrior)
                .toFloat()
                .coerceIn(0f, 0.99f)
        } else if (priorTelemetryBytes > 0L) {
            priorTelemetry?.progressFraction ?: 0.005f
        } else {
            0.005f
        }
        // One fixed message is used when resuming from confirmed bytes, and another for a fresh
        // start.
        val initialMessage: String = if (priorTelemetryBytes > 0L) {
            "\u6B63\u5728\u51C6\u5907\u6062\u590D\u4E0A\u4F20: \u6821\u9A8C\u672C\u5730\u4E0E\u65AD\u70B9\u6570\u636E..."
        } else {
            "\u6B63\u5728\u51C6\u5907\u4E0A\u4F20: \u7D22\u5F15\u672C\u5730\u6E38\u620F\u6570\u636E..."
        }
        // The first telemetry is in the SNAPSHOTTING stage with the ENCODING upload phase, and the
        // two trailing counters are zero.
        TaskLiveTelemetryRegistry.update(
            taskId,
            TaskLiveTelemetry(
                TransferStage.SNAPSHOTTING,
                initialMessage,
                initialFraction,
                priorTelemetryBytes,
                totalFromPrior,
                0L,
                0L,
                archiveUploadPhase = ArchiveUploadLivePhase.ENCODING,
            ),
        )

        // The planner gets the descriptor's task, backup, game and target ids, plus the shared
        // work folder and targetMapFor.
        val planResult = planner.createLazy(
            CaltaniaGameArchivePlanRequest(
                taskId,
                descriptor.backupId,
                descriptor.gameId,
                descriptor.targetId,
            ),
            uploadWorkRoot,
            ::targetMapFor,
        )
        // A rejected plan removes the seeded telemetry and records the plan failure's mapped code;
        // only LOCAL_IO is retryable.
        val plan = when (planResult) {
            is CaltaniaGameArchiveLazyPlanResult.Rejected -> {
                TaskLiveTelemetryRegistry.remove(taskId)
                taskDriver.recordFailure(
                    taskId,
                    planResult.failure.toTransferFailureCode(),
                    planResult.failure.retryable,
                )
                return rejected(taskId, planResult.failure.toBackupIssue())
            }
            is CaltaniaGameArchiveLazyPlanResult.Ready -> planResult.plan
        }
        // The plan must still describe the target fixed at preparation. Otherwise it is closed and
        // the task fails as SOURCE_CHANGED.
        if (plan.targetId != descriptor.targetId) {
            plan.close()
            TaskLiveTelemetryRegistry.remove(taskId)
            taskDriver.recordFailure(
                taskId,
                TransferFailureCode.SOURCE_CHANGED,
                false,
            )
            return rejected(taskId, BackupIssue.LOCAL_GAME_NOT_AVAILABLE)
        }
        // Holders shared with the executor callbacks. The manifest recorder fills in the digest,
        // and the source validation step fills in the flag later passed to the local release.
        val boundManifestSha = Ref.ObjectRef<Sha256Digest?>()
        val sourceValidatedForIndex = Ref.BooleanRef()
        // Upload telemetry is seeded with the plan's byte and object totals and the bytes already
        // confirmed.
        val uploadTelemetry = GameArchiveUploadTelemetry(
            taskId.value,
            plan.sourceBytes,
            plan.objectCount,
            plan::plainBytesBeforeObject,
            priorTelemetryBytes,
        )
        try {
            // Started inside the try, so the finally closes it on every path.
            uploadTelemetry.start()
            // Objects are uploaded one at a time. The task enters the committing state in the hook
            // run just before index publication, and the source re-check decides whether the index
            // may be published.
            val exec = GameArchivePublishExecutor(
                provider = provider,
                checkpoints = checkpoints,
                timingObserver = ArchiveTransferTimingObserver { event ->
                    archiveTransferTimingObserver.recorded(event)
                },
                onLazyProgress = uploadTelemetry::record,

                sourceStillValidBeforeIndexPublication = sourceValidationStep(plan, sourceValidatedForIndex),
                beforeIndexPublication = suspend { taskDriver.enterCommitting(taskId) },
                onObjectUploaded = { confirmedBytes: Long, _: Long, confirmedObjects: Int, _: Int ->
                    // Progress persistence failures must not abort the upload.
                    runCatching {
                        taskDriver.recordProgress(
                            taskId,
                            confirmedBytes,
                            confirmedObjects.toLong(),
                        )
                    }
                },
                lazyObjectConcurrency = 1,
                readbackSpools = readbackSpools,
            )
            // The manifest recorder in this request binds the manifest digest and runs the index
            // preflight. The published index is checked below for revision 1.
            val request = LazyGameArchivePublishRequest(
                taskId,
                descriptor.scope,
                descriptor.rootContext,
                descriptor.backupId,
                descriptor.gameId,
                descriptor.displayName,
                1L,
                descriptor.completedAtEpochMillis,
                plan,
                WinNsArchiveCodec,
                manifestRecorder(descriptor, boundManifestSha, provider),
                emptyList(),
                null,
            )
            val published = exec.executeLazy(request)
            when (published) {
                is GameArchivePublishResult.Published -> {
                    // After publishing, both the plan's manifest and the bound digest must be set;
                    // requireNotNull throws otherwise.
                    val publishedManifest = requireNotNull(plan.manifest)
                    val manifestSha = requireNotNull(boundManifestSha.element)
                    // singleOrNull gives null for an index with zero or several archives, which
                    // fails the check below. A failed check is recorded as non-retryable
                    // INTEGRITY_FAILED.
                    val indexVersion = published.index.archives.singleOrNull()
                    // The published index must describe exactly this backup at revision 1.
                    val indexMatches = published.index.gameId == descriptor.gameId
                        && published.index.revision == 1L
                        && indexVersion != null
                        && indexVersion.backupId == descriptor.backupId
                        && indexVersion.manifestSha256 == manifestSha
                    if (!indexMatches) {
                        taskDriver.recordFailure(taskId, TransferFailureCode.INTEGRITY_FAILED, false)
                        return rejected(taskId, BackupIssue.ARCHIVE_ACTION_REJECTED)
                    }
                    // Caching is best effort; its result does not change the upload outcome.
                    cacheCloudCard(
                        descriptor.gameId,
                        ValidatedRemoteGameArchiveCard(
                            published.index,
                            published.indexObject,
                        ),
                    )
                    // Filled in by the entitlement guard, through localReleaseHook, when the guard
                    // blocks the release.
                    val preReleaseIssue = Ref.ObjectRef<BackupIssue?>()
                    // NotRequested and Completed both go on to success. Pending, Partial and
                    // Failed end the upload as failed, even though the archive is already
                    // published.
                    when (localRelease.releasePublished(
                        descriptor,
                        publishedManifest,
                        sourceValidatedForIndex.element,
                        localReleaseHook(beforeLocalRelease, preReleaseIssue),
                    )) {
                        is GameArchiveLocalReleaseResult.NotRequested -> Unit
                        is GameArchiveLocalReleaseResult.Completed -> Unit
                        is GameArchiveLocalReleaseResult.Pending,
                        is GameArchiveLocalReleaseResult.Partial,
                        is GameArchiveLocalReleaseResult.Failed -> {
                            // A guard issue is reported as is and recorded as retryable
                            // PROVIDER_RETRYABLE. Any other incomplete release is non-retryable
                            // LOCAL_RELEASE_INCOMPLETE.
                            preReleaseIssue.element?.let { preReleaseBlockingIssue ->
                                taskDriver.recordFailure(taskId, TransferFailureCode.PROVIDER_RETRYABLE, true)
                                return rejected(taskId, preReleaseBlockingIssue)
                            }
                            taskDriver.recordFailure(
                                taskId,
                                TransferFailureCode.LOCAL_RELEASE_INCOMPLETE,
                                false,
                            )
                            return rejected(taskId, BackupIssue.CLOUD_ARCHIVE_RELEASE_INCOMPLETE)
                        }
                    }
                    // Success records the manifest's declared stored bytes, its object count and
                    // the bound manifest digest.
                    val succeededRecorded = taskDriver.recordSucceeded(
                        taskId,
                        publishedManifest.declaredStoredBytes,
                        publishedManifest.objects.size.toLong(),
                        manifestSha,
                    )
                    if (!succeededRecorded) {
                        return rejected(taskId, BackupIssue.TASK_STORE_UNAVAILABLE)
                    }
                    return succeeded(taskId)
                }
                is GameArchivePublishResult.Failed -> {
                    // A storage shortage seen while planning is thrown before the publish failure
                    // is mapped.
                    plan.spaceFailure?.let { throw it }
                    val failure = published.failure.toTransferFailure()
                    taskDriver.recordFailure(taskId, failure.code, failure.retryable)
                    return rejected(taskId, published.failure.toBackupIssue())
                }
            }
        } finally {
            // The plan is closed even if closing the telemetry throws.
            try {
                uploadTelemetry.close()
            } finally {
                plan.close()
            }
        }
    }

    // Asks the task driver to check the record against the descriptor and the current policy. Only
    // an identity mismatch is also recorded here, as a non-retryable integrity failure.
    private suspend fun prepareTaskForExecution(
        descriptor: GameArchiveOperationDescriptor,
        kind: TransferTaskKind,
    ): PreparedExecution = when (
        val prepared = taskDriver.prepareForExecution(
            descriptor.taskId, kind, descriptor.gameId, descriptor.rootContext.idempotencyKey,
            descriptor.requestSha256, ARCHIVE_POLICY_SHA256, descriptor.createdAtEpochMillis,
        )
    ) {
        is ArchiveTaskPreparation.Ready -> PreparedExecution.Ready
        ArchiveTaskPreparation.IdentityMismatch -> {
            taskDriver.recordExecutionFailure(
                descriptor.taskId, TransferFailureCode.INTEGRITY_FAILED, retryable = false,
            )
            PreparedExecution.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
        }
        ArchiveTaskPreparation.StorageUnavailable -> PreparedExecution.Rejected(
            BackupIssue.TASK_STORE_UNAVAILABLE,
        )
        ArchiveTaskPreparation.AlreadySucceeded -> PreparedExecution.AlreadySucceeded
        ArchiveTaskPreparation.NotRunnable -> PreparedExecution.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
    }

    // Called from the manifest recorder. A missing game index allows publishing. An existing index
    // is allowed only when it matches this upload on every point: revision 1, the same display
    // name, and a single restorable entry for this backup with the manifest's stored bytes,
    // completion time, manifest digest and completion digest. Any other index fails as a
    // non-retryable integrity failure.
    private suspend fun remoteIndexMayBelongToDescriptor(
        provider: GameArchiveProviderPort,
        descriptor: GameArchiveOperationDescriptor,
        manifest: ArchiveManifest,
        manifestSha256: Sha256Digest,
    ): UploadIndexPreflight {
        val indexLocator = GameArchiveLayoutV1.gameIndex(descriptor.gameId)
        val query = when (
            val call = provider.query(
                RemoteArchiveQuery(
                    descriptor.rootContext,
                    indexLocator,
                    descriptor.scope,
                ),
            )
        ) {
            is ProviderCallResult.Failure -> return UploadIndexPreflight.Failed(
                call.failure.toTransferFailure(),
                call.failure.toBackupIssue(),
            )
            is ProviderCallResult.Success -> call.value
        }
        if (query is RemoteArchiveQueryResult.Missing) return UploadIndexPreflight.Allowed
        return when (
            val lookup = readExactRemoteCard(provider, descriptor.scope, descriptor.gameId)
        ) {
            is RemoteCardLookup.Found -> {
                val card = lookup.card
                val entry = card.index.archives.singleOrNull() ?: return integrityPreflightFailure()
                // The completion record is rebuilt from the manifest, its digest and the
                // descriptor's completion time. It is then encoded and hashed for comparison with
                // the entry's completion digest.
                val completion = GameArchiveCompletionRecord.create(
                    manifest,
                    manifestSha256,
                    descriptor.completedAtEpochMillis,
                )
                val completionSha256 = Sha256Digest.ofBytes(GameArchiveCompletionJson.encode(completion))
                val exactReceipt = card.index.revision == 1L &&
                    card.index.displayName == descriptor.displayName &&
                    entry.backupId == descriptor.backupId &&
                    entry.state == CloudArchiveState.RESTORABLE &&
                    entry.storedBytes == manifest.declaredStoredBytes &&
                    entry.updatedAtEpochMillis == descriptor.completedAtEpochMillis &&
                    entry.manifestSha256 == manifestSha256 &&
                    entry.completionSha256 == completionSha256
                if (!exactReceipt) integrityPreflightFailure() else UploadIndexPreflight.Allowed
            }
            is RemoteCardLookup.Failed -> UploadIndexPreflight.Failed(lookup.transfer, lookup.issue)
            RemoteCardLookup.MissingOrInvalid -> integrityPreflightFailure()
        }
    }

    private fun authorizeRestore(descriptor: GameArchiveOperationDescriptor): CaltaniaArchiveDestinationResult {
        // An explicit restore destination binding wins; otherwise the target resolver decides.
        descriptor.restoreDestination?.let { source ->
            return restoreDestinations.authorize(
                restoreTaskId = descriptor.taskId,
                backupId = descriptor.backupId,
                gameId = descriptor.gameId,
                targetId = descriptor.targetId,
                binding = source,
            )
        }
        // The resolver is used only when no binding exists.
        return targets.authorizeRestore(
            CaltaniaArchiveRestoreAuthorizationRequest(
                restoreTaskId = descriptor.taskId,
                backupId = descriptor.backupId,
                gameId = descriptor.gameId,
                targetId = descriptor.targetId,
            ),
        )
    }

    // Outcome of checking a task record before execution.
    private sealed interface PreparedExecution {
        data object Ready : PreparedExecution
        data object AlreadySucceeded : PreparedExecution
        data class Rejected(val issue: BackupIssue) : PreparedExecution
    }

    // Writes the remote card's versions into the local game record and returns whether the record
    // now holds them. Cards of another game, or with a removed index digest, are refused before
    // any read.
    private suspend fun cacheCloudCard(
        gameId: GameId,
        remote: ValidatedRemoteGameArchiveCard
    ): Boolean {
        if (remote.index.gameId != gameId) {
            return false
        }
        // A remote index without a digest makes requireNotNull throw.
        val digest = requireNotNull(remote.remoteIndex.sha256)
        if (!removedCloudRecords.acceptFresh(gameId, digest)) {
            return false
        }
        // Each version's updatedAtEpochMillis becomes the card's updatedAtEpochMillis.
        val cloudCards = remote.index.archives.map { version ->
            CloudArchiveCard(
                backupId = version.backupId,
                state = version.state,
                storedBytes = version.storedBytes,
                updatedAtEpochMillis = version.updatedAtEpochMillis
            )
        }
        // Up to three attempts; a write conflict re-reads the record and tries again.
        repeat(3) {
            // The clock is read again on every attempt, and a negative value is clamped to 0.
            val now = clockMillis().coerceAtLeast(0L)
            val expectation: RecordExpectation
            val candidate = when (val current = repositories.read(gameId)) {
                // A missing record is written as new, with the Absent expectation and the current
                // time for both timestamps.
                RepositoryRead.Missing -> {
                    expectation = RecordExpectation.Absent
                    GameRecord(
                        gameId = gameId,
                        displayName = remote.index.displayName,
                        createdAtEpochMillis = now,
                        updatedAtEpochMillis = now,
                        cloudArchives = cloudCards
                    )
                }

                is RepositoryRead.Quarantined, is RepositoryRead.Unavailable -> return false
                is RepositoryRead.Found -> {
                    val existing = current.value
                    if (existing.displayName == remote.index.displayName &&
                        existing.cloudArchives == cloudCards
                    ) {
                        // The same name and the same cards count as success without a write.
                        return true
                    }
                    // A revision that would overflow Long stops caching with false.
                    val nextRevision = try {
                        Math.addExact(existing.revision, 1L)
                    } catch (e: ArithmeticException) {
                        return false
                    }
                    expectation = RecordExpectation.Revision(existing.revision)
                    existing.copy(
                        displayName = remote.index.displayName,
                        updatedAtEpochMillis = maxOf(now, existing.updatedAtEpochMillis),
                        cloudArchives = cloudCards,
                        revision = nextRevision
                    )
                }
            }
            // Rejected and unavailable writes stop at once with false.
            when (repositories.store(candidate, expectation)) {
                is RepositoryWrite.Stored -> return true
                is RepositoryWrite.Conflict -> Unit

                is RepositoryWrite.Rejected, is RepositoryWrite.Unavailable -> return false
            }
        }
        return false
    }

    // One random suffix names the task, backup, request and idempotency key: suffix s gives
    // upload-task-s, backup-s, upload-request-s and upload-operation-s. Creation and completion
    // times are both now. The manifest digest is the deferred placeholder until the recorder binds
    // the real one.
    private fun newUploadDescriptorSkeleton(
        scope: ProviderArchiveScope,
        gameId: GameId,
        targetId: String,
        displayName: String
    ): GameArchiveOperationDescriptor {
        val operationSuffix = randomStableSuffix()
        val now = clockMillis().coerceAtLeast(0L)
        return GameArchiveOperationDescriptor(
            GameArchiveOperationKind.UPLOAD,
            TransferTaskId("upload-task-$operationSuffix"),
            BackupId("backup-$operationSuffix"),
            gameId,
            targetId,
            scope,
            ProviderRequestContext(
                requestId = ProviderRequestId("upload-request-$operationSuffix"),
                idempotencyKey = "upload-operation-$operationSuffix"
            ),
            displayName,
            now,
            now,
            DEFERRED_UPLOAD_MANIFEST_SHA256
        )
    }

    // Restore descriptors reuse the remote backup id and manifest digest. Only the task, request
    // and idempotency key get a fresh suffix, and the completion time is the archive version's.
    private fun newRestoreDescriptor(
        scope: ProviderArchiveScope,
        gameId: GameId,
        backupId: BackupId,
        targetId: String,
        displayName: String,
        completedAtEpochMillis: Long,
        manifestSha256: Sha256Digest,
        restoreDestination: GameArchiveRestoreDestinationBinding
    ): GameArchiveOperationDescriptor {
        val operationSuffix = randomStableSuffix()
        val now = clockMillis().coerceAtLeast(0L)
        return GameArchiveOperationDescriptor(
            GameArchiveOperationKind.RESTORE,
            TransferTaskId("restore-task-$operationSuffix"),
            backupId,
            gameId,
            targetId,
            scope,
            ProviderRequestContext(
                requestId = ProviderRequestId("restore-request-$operationSuffix"),
                idempotencyKey = "restore-operation-$operationSuffix"
            ),
            displayName,
            now,
            completedAtEpochMillis,
            manifestSha256,
            restoreDestination
        )
    }

    // Records through recordFailure; used once execution has started.
    private suspend fun failActiveTask(
        taskId: TransferTaskId,
        code: TransferFailureCode,
        retryable: Boolean,
        issue: BackupIssue
    ) = run {
        taskDriver.recordFailure(taskId, code, retryable)
        rejected(taskId, issue)
    }

    // Records through recordExecutionFailure; used when a resume is refused before execution.
    private suspend fun rejectResumeAfterSettlement(
        taskId: TransferTaskId,
        issue: BackupIssue,
        code: TransferFailureCode,
        retryable: Boolean
    ) = run {
        taskDriver.recordExecutionFailure(taskId, code, retryable)
        rejected(taskId, issue)
    }

    // Extra archive files for a target: its runtime recipe, stored at the recipe path.
    private fun targetMapFor(target: CaltaniaArchiveTarget): Map<String, String> =
        mapOf(GameArchiveRuntimeRecipe.path.value to GameArchiveRuntimeRecipe.capture(target).toString(Charsets.UTF_8))

    // Binds the manifest digest to the upload descriptor, then checks that any index already on
    // the provider can only be this descriptor's own receipt.
    private fun manifestRecorder(
        descriptor: GameArchiveOperationDescriptor,
        boundManifestSha: Ref.ObjectRef<Sha256Digest?>,
        provider: GameArchiveProviderPort,
    ): suspend (ArchiveManifest) -> Boolean = { manifest ->
        val manifestSha = Sha256Digest.ofBytes(ArchiveManifestJson.encode(manifest))
        val binding = when (val bound = descriptors.bindUploadManifestIfAbsent(descriptor, manifestSha)) {
            is GameArchiveUploadManifestBindingCreate.Created -> bound.binding
            is GameArchiveUploadManifestBindingCreate.Existing -> bound.binding
            else -> null
        }
        if (binding?.manifestObjectSha256 != manifestSha) {
            // A binding that cannot be created, or one that holds another digest, refuses the
            // manifest and leaves the holder empty.
            false
        } else {
            // The digest is stored before the preflight, so it is already set whenever the
            // recorder returns true.
            boundManifestSha.element = manifestSha
            remoteIndexMayBelongToDescriptor(provider, descriptor, manifest, manifestSha) == UploadIndexPreflight.Allowed
        }
    }

    // Re-checks the planned source tree before the index is published and remembers the outcome
    // for the local release.
    private fun sourceValidationStep(
        plan: CaltaniaGameArchiveLazyPlan,
        validated: Ref.BooleanRef,
    ): suspend () -> Boolean = {
        validated.element = withContext(Dispatchers.IO) { runCatching { plan.tree.requireUnchanged() }.isSuccess }
        validated.element
    }

    // Runs the entitlement guard right before local files are released; an issue blocks the
    // release and is kept for the task result.
    private fun localReleaseHook(
        guard: suspend () -> BackupIssue?,
        issueRef: Ref.ObjectRef<BackupIssue?>,
    ): suspend () -> Boolean = {
        issueRef.element = guard()
        issueRef.element == null
    }

    // The policy digest is written on every task persisted here and compared when pending tasks
    // are reused; a task carrying any other digest blocks reuse.
    private companion object {
        // Digest that identifies the archive policy in force.
        private val ARCHIVE_POLICY_SHA256 = Sha256Digest.ofBytes(
            "WINNS_BAIDU_GAME_ARCHIVE_V1|FIRST_VERSION_ONLY|NO_DELETE|NONE".toByteArray(Charsets.UTF_8)
        )
    }
}

/**
 * Returns 32 lowercase hex characters from 16 random bytes, using a new SecureRandom on each call.
 */
internal fun randomStableSuffix(): String {
    val bytes = ByteArray(16)
    SecureRandom().nextBytes(bytes)
    val hex = "0123456789abcdef"
    return buildString(32) {
        bytes.forEach { byte ->
            val value = byte.toInt() and 0xff
            // The high four bits pick the first hex digit and the low four bits the second: byte
            // 0xa7, value 167, gives "a" then "7".
            append(hex[value ushr 4])
            append(hex[value and 0x0f])
        }
    }
}

// Id of the single game target rooted at the restore destination, if it belongs to the given game.
internal fun restoredArchivePlayableTargetId(
    gameId: GameId,
    destination: Path,
    runtimeTargets: List<RuntimeTarget>,
    resolveGameRoot: (String) -> Path?,
): String? {
    // Both sides are made absolute and normalized, so a destination given as a relative path, or
    // with "..", still matches a resolver root for the same folder.
    val expectedRoot = destination.toAbsolutePath().normalize()
    // Exactly one game target may sit at the root. Zero matches, several matches, or a single
    // match belonging to another game id all give null.
    return runtimeTargets
        .filter { target ->
            target.kind == RuntimeTargetKind.GAME &&
                runCatching { resolveGameRoot(target.id) }
                    .getOrNull()?.toAbsolutePath()?.normalize() == expectedRoot
        }
        .singleOrNull()
        ?.takeIf { target -> target.toGameId() == gameId }
        ?.id
}

/**
 * Trims, NFC-normalizes, then keeps the name only if all four checks pass: it is not blank, has at
 * most 512 UTF-16 units, has no ISO control characters, and encodes to at most 1024 UTF-8 bytes.
 * Example: 400 CJK characters pass the length test but need 1200 bytes, so they are rejected.
 */
internal fun normalizedDisplayName(value: String): String? {
    val normalized = Normalizer.normalize(value.trim(), Normalizer.Form.NFC)
    return normalized.takeIf { candidate ->
        candidate.isNotBlank() &&
            candidate.length <= 512 &&
            candidate.none(Char::isISOControl) &&
            candidate.toByteArray(Charsets.UTF_8).size <= 1024
    }
}

/**
 * Each read gets a fresh request id and idempotency key built from the label and a random suffix:
 * label catalog gives catalog-request-s and catalog-operation-s.
 */
internal fun newReadContext(label: String): ProviderRequestContext {
    val suffix = randomStableSuffix()
    return ProviderRequestContext(
        requestId = ProviderRequestId("$label-request-$suffix"),
        idempotencyKey = "$label-operation-$suffix",
    )
}

internal fun prepareRejected(issue: BackupIssue): GameArchiveTaskPreparationResult.Rejected =
    GameArchiveTaskPreparationResult.Rejected(issue)

private fun succeeded(taskId: TransferTaskId): GameArchiveTaskExecutionResult.Succeeded =
    GameArchiveTaskExecutionResult.Succeeded(taskId)

private fun rejected(
    taskId: TransferTaskId,
    issue: BackupIssue,
): GameArchiveTaskExecutionResult.Rejected =
    GameArchiveTaskExecutionResult.Rejected(taskId, issue)

/**
 * Shared result for any index that cannot be this upload's own receipt.
 */
internal fun integrityPreflightFailure(): UploadIndexPreflight.Failed =
    UploadIndexPreflight.Failed(
        mapped(TransferFailureCode.INTEGRITY_FAILED, retryable = false),
        BackupIssue.ARCHIVE_ACTION_REJECTED,
    )

/**
 * Only local IO plan failures are retryable.
 */
internal val CaltaniaGameArchivePlanFailure.retryable: Boolean
    get() = this == CaltaniaGameArchivePlanFailure.LOCAL_IO

/**
 * IO stays IO, source and target problems become SOURCE_CHANGED, and every structural problem of
 * the source tree becomes UNSUPPORTED_FORMAT.
 */
internal fun CaltaniaGameArchivePlanFailure.toTransferFailureCode(): TransferFailureCode =
    when (this) {
        CaltaniaGameArchivePlanFailure.LOCAL_IO -> TransferFailureCode.IO
        CaltaniaGameArchivePlanFailure.SOURCE_CHANGED -> TransferFailureCode.SOURCE_CHANGED
        CaltaniaGameArchivePlanFailure.TARGET_REJECTED -> TransferFailureCode.SOURCE_CHANGED
        CaltaniaGameArchivePlanFailure.EMPTY_SOURCE,
        CaltaniaGameArchivePlanFailure.SYMBOLIC_LINK,
        CaltaniaGameArchivePlanFailure.SPECIAL_FILE,
        CaltaniaGameArchivePlanFailure.HARD_LINK,
        CaltaniaGameArchivePlanFailure.PATH_COLLISION,
        CaltaniaGameArchivePlanFailure.LIMIT_EXCEEDED,
        -> TransferFailureCode.UNSUPPORTED_FORMAT
    }

/**
 * Source problems are reported as the local game being unavailable; structural ones as a rejected
 * archive action.
 */
private fun CaltaniaGameArchivePlanFailure.toBackupIssue(): BackupIssue =
    when (this) {
        CaltaniaGameArchivePlanFailure.LOCAL_IO,
        CaltaniaGameArchivePlanFailure.SOURCE_CHANGED,
        CaltaniaGameArchivePlanFailure.TARGET_REJECTED,
        -> BackupIssue.LOCAL_GAME_NOT_AVAILABLE
        else -> BackupIssue.ARCHIVE_ACTION_REJECTED
    }

/**
 * TRANSFER delegates to the nested transfer failure and throws if it is absent. Invalid requests
 * and refused commits are INTERNAL and never retryable.
 */
private fun GameArchivePublishFailure.toTransferFailure(): MappedTransferFailure =
    when (code) {
        GameArchivePublishFailureCode.INVALID_REQUEST ->
            mapped(TransferFailureCode.INTERNAL, retryable = false)

        GameArchivePublishFailureCode.SOURCE_MISSING ->
            mapped(TransferFailureCode.SOURCE_CHANGED, retryable = false)

        GameArchivePublishFailureCode.TRANSFER ->
            requireNotNull(transferFailure).toTransferFailure()

        GameArchivePublishFailureCode.COMMIT_NOT_AUTHORIZED ->
            mapped(TransferFailureCode.INTERNAL, retryable = false)
    }

/**
 * A refused commit uses the general ACTION_REJECTED issue rather than the archive-specific one.
 */
private fun GameArchivePublishFailure.toBackupIssue(): BackupIssue =
    when (code) {
        GameArchivePublishFailureCode.INVALID_REQUEST ->
            BackupIssue.ARCHIVE_ACTION_REJECTED
        GameArchivePublishFailureCode.SOURCE_MISSING ->
            BackupIssue.LOCAL_GAME_NOT_AVAILABLE
        GameArchivePublishFailureCode.TRANSFER ->
            requireNotNull(transferFailure).toBackupIssue()
        GameArchivePublishFailureCode.COMMIT_NOT_AUTHORIZED ->
            BackupIssue.ACTION_REJECTED
    }

/**
 * Provider and transfer failures delegate to their own mappings and require the nested failure.
 * Materialization failures map by their own code.
 */
private fun GameArchiveRestoreFailure.toTransferFailure(): MappedTransferFailure =
    when (code) {
        GameArchiveRestoreFailureCode.PROVIDER ->
            requireNotNull(providerFailure).toTransferFailure()

        GameArchiveRestoreFailureCode.TRANSFER ->
            requireNotNull(transferFailure).toTransferFailure()

        GameArchiveRestoreFailureCode.MATERIALIZATION ->
            when (materializationFailure) {
                // A missing materialization code is treated like an integrity failure.
                null,
                GameArchiveMaterializationFailureCode.STAGING_CHANGED,
                GameArchiveMaterializationFailureCode.INTEGRITY_FAILED,
                -> mapped(TransferFailureCode.INTEGRITY_FAILED, retryable = false)

                // Space shortages and local IO keep the restore failure's own retry flag; the
                // other materialization cases are never retryable.
                GameArchiveMaterializationFailureCode.SPACE_REQUIRED ->
                    mapped(TransferFailureCode.SPACE_REQUIRED, retryable = retryable)

                GameArchiveMaterializationFailureCode.UNSUPPORTED_COMPRESSION ->
                    mapped(TransferFailureCode.UNSUPPORTED_FORMAT, retryable = false)

                GameArchiveMaterializationFailureCode.LOCAL_IO ->
                    mapped(TransferFailureCode.IO, retryable = retryable)
            }

        GameArchiveRestoreFailureCode.INVALID_CAPABILITY ->
            mapped(TransferFailureCode.UNSUPPORTED_FORMAT, retryable = false)

        // An index, state, metadata or object that no longer matches is a non-retryable integrity
        // failure.
        GameArchiveRestoreFailureCode.VERSION_NOT_IN_INDEX,
        GameArchiveRestoreFailureCode.PROVIDER_STATE_CHANGED,
        GameArchiveRestoreFailureCode.METADATA_INVALID,
        GameArchiveRestoreFailureCode.OBJECT_MISSING,
        ->
            mapped(TransferFailureCode.INTEGRITY_FAILED, retryable = false)

        GameArchiveRestoreFailureCode.INVALID_REQUEST,
        GameArchiveRestoreFailureCode.COMMIT_NOT_AUTHORIZED,
        ->
            mapped(TransferFailureCode.INTERNAL, retryable = false)
    }

/**
 * Only provider and transfer failures get a specific issue, and a refused commit gets the general
 * one; every other restore code is a rejected archive action.
 */
private fun GameArchiveRestoreFailure.toBackupIssue(): BackupIssue =
    when (code) {
        GameArchiveRestoreFailureCode.PROVIDER ->
            requireNotNull(providerFailure).toBackupIssue()
        GameArchiveRestoreFailureCode.TRANSFER ->
            requireNotNull(transferFailure).toBackupIssue()
        GameArchiveRestoreFailureCode.COMMIT_NOT_AUTHORIZED ->
            BackupIssue.ACTION_REJECTED
        GameArchiveRestoreFailureCode.MATERIALIZATION,
        GameArchiveRestoreFailureCode.VERSION_NOT_IN_INDEX,
        GameArchiveRestoreFailureCode.PROVIDER_STATE_CHANGED,
        GameArchiveRestoreFailureCode.METADATA_INVALID,
        GameArchiveRestoreFailureCode.OBJECT_MISSING,
        GameArchiveRestoreFailureCode.INVALID_CAPABILITY,
        GameArchiveRestoreFailureCode.INVALID_REQUEST,
        -> BackupIssue.ARCHIVE_ACTION_REJECTED
    }

/**
 * Local IO and checkpoint availability keep the failure's retry flag. Every conflict, corruption,
 * change or mismatch is a non-retryable integrity failure.
 */
private fun ArchiveTransferFailure.toTransferFailure(): MappedTransferFailure =
    when (code) {
        ArchiveTransferFailureCode.LOCAL_IO,
        ArchiveTransferFailureCode.CHECKPOINT_UNAVAILABLE,
        -> mapped(TransferFailureCode.IO, retryable = retryable)

        ArchiveTransferFailureCode.SOURCE_CHANGED ->
            mapped(TransferFailureCode.SOURCE_CHANGED, retryable = false)

        ArchiveTransferFailureCode.OBJECT_TOO_LARGE,
        ArchiveTransferFailureCode.INVALID_CAPABILITY,
        ->
            mapped(TransferFailureCode.UNSUPPORTED_FORMAT, retryable = false)

        ArchiveTransferFailureCode.PROVIDER ->
            requireNotNull(providerFailure).toTransferFailure()

        ArchiveTransferFailureCode.CHECKPOINT_CORRUPT,
        ArchiveTransferFailureCode.CHECKPOINT_CONFLICT,
        ArchiveTransferFailureCode.CHECKPOINT_MISMATCH,
        ArchiveTransferFailureCode.DESTINATION_CONFLICT,
        ArchiveTransferFailureCode.DESTINATION_CHANGED,
        ArchiveTransferFailureCode.REMOTE_CONFLICT,
        ArchiveTransferFailureCode.REMOTE_CHANGED,
        ArchiveTransferFailureCode.INTEGRITY_FAILED,
        -> mapped(TransferFailureCode.INTEGRITY_FAILED, retryable = false)
    }

/**
 * A nested provider failure decides the issue when present; otherwise only SOURCE_CHANGED gets its
 * own issue.
 */
private fun ArchiveTransferFailure.toBackupIssue(): BackupIssue =
    providerFailure?.toBackupIssue()
        ?: when (code) {
            ArchiveTransferFailureCode.SOURCE_CHANGED ->
                BackupIssue.LOCAL_GAME_NOT_AVAILABLE
            else -> BackupIssue.ARCHIVE_ACTION_REJECTED
        }

/**
 * Authorization and quota failures are retryable, throttling and transient errors keep the
 * provider's flag, and all other codes are not retryable.
 */
private fun ProviderFailure.toTransferFailure(): MappedTransferFailure =
    when (code) {
        ProviderFailureCode.AUTHORIZATION_REQUIRED ->
            mapped(TransferFailureCode.AUTHORIZATION_REQUIRED, retryable = true)

        ProviderFailureCode.ACCOUNT_MISMATCH ->
            mapped(TransferFailureCode.OWNERSHIP_UNCONFIRMED, retryable = false)

        // A full cloud quota maps to retryable CLOUD_SPACE_REQUIRED, though its issue below is the
        // generic rejected archive action.
        ProviderFailureCode.QUOTA_EXCEEDED ->
            mapped(TransferFailureCode.CLOUD_SPACE_REQUIRED, retryable = true)

        ProviderFailureCode.RATE_LIMITED,
        ProviderFailureCode.TRANSIENT_IO,
        ProviderFailureCode.SERVICE_UNAVAILABLE,
        -> mapped(TransferFailureCode.PROVIDER_RETRYABLE, retryable = retryable)

        ProviderFailureCode.CONFLICT,
        ProviderFailureCode.NOT_FOUND,
        ProviderFailureCode.INTEGRITY_FAILED,
        ProviderFailureCode.INVALID_PROVIDER_RESPONSE,
        ProviderFailureCode.REMOTE_STATE_UNCERTAIN,
        -> mapped(TransferFailureCode.INTEGRITY_FAILED, retryable = false)

        ProviderFailureCode.UNSUPPORTED_CAPABILITY,
        ProviderFailureCode.DESTRUCTIVE_AUTHORIZATION_REJECTED,
        ProviderFailureCode.PROVIDER_DISABLED,
        -> mapped(TransferFailureCode.INTERNAL, retryable = false)
    }

/**
 * Only authorization and account problems get their own issues; every other code, retryable ones
 * included, becomes a rejected archive action.
 */
private fun ProviderFailure.toBackupIssue(): BackupIssue =
    when (code) {
        ProviderFailureCode.AUTHORIZATION_REQUIRED ->
            BackupIssue.BAIDU_AUTHORIZATION_EXPIRED
        ProviderFailureCode.ACCOUNT_MISMATCH ->
            BackupIssue.BAIDU_ACCOUNT_MISMATCH
        ProviderFailureCode.DESTRUCTIVE_AUTHORIZATION_REJECTED,
        ProviderFailureCode.CONFLICT,
        ProviderFailureCode.PROVIDER_DISABLED,
        ProviderFailureCode.INTEGRITY_FAILED,
        ProviderFailureCode.NOT_FOUND,
        ProviderFailureCode.UNSUPPORTED_CAPABILITY,
        ProviderFailureCode.INVALID_PROVIDER_RESPONSE,
        ProviderFailureCode.REMOTE_STATE_UNCERTAIN,
        ProviderFailureCode.QUOTA_EXCEEDED,
        -> BackupIssue.ARCHIVE_ACTION_REJECTED
        ProviderFailureCode.RATE_LIMITED,
        ProviderFailureCode.TRANSIENT_IO,
        ProviderFailureCode.SERVICE_UNAVAILABLE,
        -> BackupIssue.ARCHIVE_ACTION_REJECTED
    }

/**
 * Builds the code and retry flag pair returned by every mapping above.
 */
internal fun mapped(
    code: TransferFailureCode,
    retryable: Boolean,
): MappedTransferFailure = MappedTransferFailure(code = code, retryable = retryable)
