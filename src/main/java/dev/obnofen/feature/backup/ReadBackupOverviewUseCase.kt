/*
 * Builds one backup screen state from five reads that run at the same time: capabilities, the
 * archive library, local archive candidates, OSS save candidates and a task repository scan. Each
 * read turns an ordinary exception into an "unavailable" placeholder but lets cancellation
 * through. As each read finishes, its result goes to onStage, so those callbacks arrive in the
 * order the reads complete. When all five are awaited, the candidate lists are de-duplicated and
 * sorted. The scan outcome then picks between a task-store-unavailable state and a full state with
 * enriched task rows, and a reduced state is returned if building either one throws.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.repository.RepositoryIssueCode
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.ArchiveUploadLivePhase
import dev.obnofen.core.backup.task.TaskLiveTelemetryRegistry
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.backup.task.TransferTaskState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class ReadBackupOverviewUseCase(
    private val services: BackupServices,
    private val tasks: TransferTaskRepository,
) {
    /**
     * The result is returned only after every read has finished. The total wait is roughly that of
     * the slowest read, since none waits for another.
     */
    suspend operator fun invoke(onStage: (BackupOverviewStage) -> Unit): BackupUiState = coroutineScope {
        val capabilitiesDeferred = async {
            val result = try {
                services.readCapabilities()
            } catch (cancelled: CancellationException) {
                // CancellationException is itself an Exception subclass, so it must be rethrown
                // before the generic catch; otherwise cancelling the caller would be swallowed and
                // reported as a failed read.
                throw cancelled
            } catch (e: Exception) {
                // A null here later makes the issue STATUS_UNAVAILABLE and treats the task
                // executor as unavailable for every task row.
                null
            }
            // onStage also receives the null fallback, so a caller sees a stage for every read,
            // whether or not it failed.
            result.also {
                onStage(BackupOverviewStage.Capabilities(it))
            }
        }
        val archivesDeferred = async {
            val result = try {
                services.readGameArchives()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // Any failure becomes Unavailable, which later clears archiveLibraryAvailable and,
                // when the scan completes, sets the ARCHIVE_LIBRARY_UNAVAILABLE issue.
                ArchiveLibraryReadResult.Unavailable
            }
            result.also { onStage(BackupOverviewStage.Archives(it)) }
        }
        val localCandidatesDeferred = async {
            val result = try {
                services.readLocalGameArchiveCandidates()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                LocalGameArchiveCandidatesReadResult.Unavailable
            }
            result.also { onStage(BackupOverviewStage.LocalCandidates(it)) }
        }
        val ossCandidatesDeferred = async {
            val result = try {
                services.readOssSaveCandidates()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                OssSaveCandidatesReadResult.Unavailable
            }
            result.also { onStage(BackupOverviewStage.OssCandidates(it)) }
        }
        val tasksDeferred = async {
            val result = try {
                tasks.scan(true)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // Every non-cancellation failure is reported with the IO_FAILURE code, and this
                // sends assembly into the task-store-unavailable branch below.
                RepositoryScanResult.Unavailable(RepositoryIssueCode.IO_FAILURE)
            }
            result.also { onStage(BackupOverviewStage.Tasks(it)) }
        }

        // All five reads are already running, so awaiting them in this fixed order does not
        // serialise them.
        val capabilities = capabilitiesDeferred.await()
        val archiveResult = archivesDeferred.await()
        val localCandidatesResult = localCandidatesDeferred.await()
        val ossCandidatesResult = ossCandidatesDeferred.await()
        val scan = tasksDeferred.await()
        // Only a Loaded result counts; any other result gives an empty list with the availability
        // flag set to false.
        val candidatesResult = localCandidatesResult as? LocalGameArchiveCandidatesReadResult.Loaded
        val candidatesLoaded = candidatesResult != null
        // distinctBy keeps the first entry for each gameId, then titles are sorted by their
        // lowercase form; for example "beta" and "Alpha" come out as Alpha, beta.
        val localGameArchiveCandidates = candidatesResult
            ?.games
            ?.distinctBy { it.gameId }
            ?.sortedBy { it.title.lowercase() }
            .orEmpty()
        val ossCandidatesResultLoaded = ossCandidatesResult as? OssSaveCandidatesReadResult.Loaded
        val ossSaveCandidatesAvailable = ossCandidatesResultLoaded != null
        val ossSaveCandidates = ossCandidatesResultLoaded
            ?.games
            ?.distinctBy { it.gameId }
            ?.sortedBy { it.title.lowercase() }
            .orEmpty()

        // Exceptions thrown while building the state, for example from withCapabilities,
        // taskActions or the telemetry registry, fall through to the reduced state at the end.
        try {
            when (scan) {
                is RepositoryScanResult.Unavailable -> {
                    // Archived games are kept here in their read order, unlike the completed
                    // branch, which sorts them newest first.
                    val partialGames = (archiveResult as? ArchiveLibraryReadResult.Loaded)
                        ?.games
                        .orEmpty()
                    BackupUiState(
                        loading = false,
                        capabilities = capabilities,
                        archivedGames = partialGames.map { it.withCapabilities(capabilities) },
                        archiveLibraryAvailable = archiveResult is ArchiveLibraryReadResult.Loaded,
                        archiveLibrarySource = (archiveResult as? ArchiveLibraryReadResult.Loaded)
                            ?.source
                            ?: ArchiveLibrarySource.LOCAL_CACHE_ONLY,
                        localGameArchiveCandidates = localGameArchiveCandidates,
                        localGameArchiveCandidatesAvailable = candidatesLoaded,
                        ossSaveCandidates = ossSaveCandidates,
                        ossSaveCandidatesAvailable = ossSaveCandidatesAvailable,
                        issue = BackupIssue.TASK_STORE_UNAVAILABLE,
                    )
                }

                is RepositoryScanResult.Completed -> {
                    val archiveLibrary = archiveResult as? ArchiveLibraryReadResult.Loaded
                    val baseGames = archiveLibrary?.games.orEmpty()
                    val archives = baseGames
                        .map { it.withCapabilities(capabilities) }
                        .sortedByDescending { archive -> archive.updatedAtEpochMillis }
                    // The lookup uses the games as they were read, without capabilities applied;
                    // if a gameId repeats, associateBy keeps the last one.
                    val gameByTaskGame = baseGames.associateBy { it.gameId }
                    val candidateByGameId = localGameArchiveCandidates.associateBy { it.gameId }
                    val ossCandidateByGameId = ossSaveCandidates.associateBy { it.gameId }
                    // Task rows are ordered newest first by their own update time, independent of
                    // the archive ordering.
                    val tasks = scan.scan.records
                        .sortedByDescending { task -> task.updatedAtEpochMillis }
                        .map { task ->
                            val matchingArchive = gameByTaskGame[task.gameId]
                            val matchingCandidate = candidateByGameId[task.gameId]
                            val matchingOssCandidate = ossCandidateByGameId[task.gameId]
                            // The title comes from the archive, then the local candidate, then the
                            // OSS candidate, and only then is derived from the raw game id.
                            val displayTitle = matchingArchive?.title
                                ?: matchingCandidate?.title
                                ?: matchingOssCandidate?.title
                                ?: cleanTaskGameTitle(task.gameId.value)
                            val displayCoverUrl = matchingArchive?.coverUrl
                                ?: if (matchingCandidate != null) matchingCandidate.coverUrl else matchingOssCandidate?.coverUrl
                            val liveTelemetry = TaskLiveTelemetryRegistry.get(task.taskId)
                            // Live telemetry wins; otherwise fall back to checkpoint or stored archive sizes.
                            val totalBytes = if (liveTelemetry != null && liveTelemetry.totalTargetBytes > 0L) {
                                liveTelemetry.totalTargetBytes
                            } else if (task.taskId.value.startsWith("baidu-user-")) {
                                // For these ids, a positive confirmedObjects count is used; when
                                // it is 0, the matching archive's storedBytes is used, or null if
                                // there is no archive.
                                task.checkpoint.confirmedObjects.takeIf { it > 0L } ?: matchingArchive?.storedBytes
                            } else {
                                when (task.kind) {
                                    TransferTaskKind.GAME_ARCHIVE_UPLOAD -> {
                                        // Upload tasks without telemetry show a size only after
                                        // succeeding and only if confirmedBytes is positive; a
                                        // running or failed upload gets null.
                                        if (task.state is TransferTaskState.Succeeded) task.checkpoint.confirmedBytes.takeIf { it > 0L } else null
                                    }
                                    else -> {
                                        // Other task kinds take the stored size of the matching
                                        // archive, or null when no archive shares the gameId.
                                        if (matchingArchive != null) matchingArchive.storedBytes else null
                                    }
                                }
                            }
                            val actions = taskActions(
                                task = task,
                                executorAvailable = capabilities?.taskExecutorAvailable == true,
                            )
                            // Comparing with a non-null phase proves that liveTelemetry is
                            // non-null, which allows the unguarded access below; a speed of 0 or
                            // less is shown as null.
                            val speed = if (task.kind == TransferTaskKind.GAME_ARCHIVE_UPLOAD && liveTelemetry?.archiveUploadPhase == ArchiveUploadLivePhase.UPLOADING) {
                                liveTelemetry.speedBytesPerSec.takeIf { it > 0 }
                            } else {
                                null
                            }
                            BackupTaskUiState(
                                task = task,
                                availableActions = actions,
                                displayName = displayTitle,
                                coverUrl = displayCoverUrl,
                                totalBytes = totalBytes,
                                speedBytesPerSec = speed,
                                liveTelemetry = liveTelemetry,
                            )
                        }
                    BackupUiState(
                        loading = false,
                        capabilities = capabilities,
                        archivedGames = archives,
                        archiveLibraryAvailable = archiveLibrary != null,
                        archiveLibrarySource = archiveLibrary?.source ?: ArchiveLibrarySource.LOCAL_CACHE_ONLY,
                        localGameArchiveCandidates = localGameArchiveCandidates,
                        localGameArchiveCandidatesAvailable = candidatesLoaded,
                        ossSaveCandidates = ossSaveCandidates,
                        ossSaveCandidatesAvailable = ossSaveCandidatesAvailable,
                        tasks = tasks,
                        quarantinedRecordCount = scan.scan.quarantined.size + (archiveLibrary?.quarantinedRecordCount ?: 0),
                        issue = when {
                            // Missing capabilities take precedence, so a failed library read is
                            // hidden as an issue whenever capabilities also failed.
                            capabilities == null -> BackupIssue.STATUS_UNAVAILABLE
                            archiveLibrary == null -> BackupIssue.ARCHIVE_LIBRARY_UNAVAILABLE
                            else -> null
                        },
                    )
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: Exception) {
            // The reduced state keeps the capabilities and candidate lists but drops the archives
            // and tasks, leaving their fields at whatever defaults BackupUiState has.
            BackupUiState(
                loading = false,
                capabilities = capabilities,
                localGameArchiveCandidates = localGameArchiveCandidates,
                localGameArchiveCandidatesAvailable = candidatesLoaded,
                ossSaveCandidates = ossSaveCandidates,
                ossSaveCandidatesAvailable = ossSaveCandidatesAvailable,
                issue = BackupIssue.TASK_STORE_UNAVAILABLE,
            )
        }
    }
}
