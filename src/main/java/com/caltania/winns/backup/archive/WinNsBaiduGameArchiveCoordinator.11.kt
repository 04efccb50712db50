package com.caltania.winns.backup.archive

import android.content.Context
import com.caltania.winns.runtime.GameContainerBindingWriteResult
import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.CaltaniaGameContainerBindingPort
import com.caltania.winns.storage.StorageSpacePhase
import com.caltania.winns.storage.StorageSpaceRequiredException
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.game.CloudArchiveState
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.data.transfer.ArchiveManifestJson
import dev.obnofen.data.transfer.FileArchiveTransferCheckpointStore
import dev.obnofen.data.transfer.GameArchiveRestoreExecutor
import dev.obnofen.data.transfer.GameArchiveRestoreRequest
import dev.obnofen.data.transfer.GameArchiveRestoreResult
import dev.obnofen.data.transfer.ArchiveTransferTimingObserver
import dev.obnofen.feature.backup.BackupIssue
import java.nio.file.Path

internal class WinNsBaiduGameArchiveCoordinator(
    private val runtime: RuntimeEngine,
    private val context: Context,
    private val taskDriver: GameArchiveTaskStateDriver,
    private val checkpoints: FileArchiveTransferCheckpointStore,
    private val archiveTransferTimingObserver: ArchiveTransferTimingObserver,
    private val targets: CaltaniaArchiveTargetResolver,
    private val restoreStagingRoot: Path,
) {
    /**
     * The task workspace under the staging root is not deleted when a task reaches a terminal
     * state.
     */
    private val restoreStaging: TaskPrivateGameArchiveRestoreStagingPort =
        TaskPrivateGameArchiveRestoreStagingPort(
            root = restoreStagingRoot,
            deleteTaskWorkspaceAfterTerminal = false,
        )

    private companion object

    /**
     * Runs a prepared restore task: reads the remote card, authorizes the destination, restores
     * the archive and verifies the restored game's launch binding before recording the outcome.
     */
    private suspend fun executeRestoreLocked(
        provider: GameArchiveProviderPort,
        descriptor: GameArchiveOperationDescriptor,
    ): GameArchiveTaskExecutionResult {
        // An already succeeded task returns success at once without restoring again.
        when (val prepared = prepareTaskForExecution(descriptor, TransferTaskKind.GAME_ARCHIVE_RESTORE)) {
            PreparedExecution.AlreadySucceeded -> return succeeded(descriptor.taskId)
            is PreparedExecution.Rejected -> return rejected(descriptor.taskId, prepared.issue)
            is PreparedExecution.Ready -> Unit
        }
        // The finally block closes telemetry on every exit, including the early failure returns
        // and thrown space errors.
        val telemetry = GameArchiveRestoreTelemetry(descriptor.taskId)
        telemetry.start()
        try {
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
        // singleOrNull yields null when the backup id is absent or listed more than once, so
        // either case is rejected below as an integrity failure.
        val remoteVersion = card.index.archives.singleOrNull { it.backupId == descriptor.backupId }
        // A remote entry without a manifest digest never matches, so it is rejected just like a
        // mismatched digest.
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
        // A destination that is no longer authorized is reported as SOURCE_CHANGED and is not
        // retried.
        val authorization = when (val authorized = authorizeRestore(descriptor)) {
            is CaltaniaArchiveDestinationResult.Authorized -> authorized.authorization
            is CaltaniaArchiveDestinationResult.Rejected -> return failActiveTask(
                taskId = descriptor.taskId,
                code = TransferFailureCode.SOURCE_CHANGED,
                retryable = false,
                issue = BackupIssue.RESTORE_DESTINATION_UNAVAILABLE,
            )
        }
        // Set by the materializer's space callback. It is rethrown only when the executor fails
        // without its own storage-space detail, so the executor's figures take priority.
        var capturedSpaceFailure: StorageSpaceRequiredException? = null
        val executor = GameArchiveRestoreExecutor(
            provider = provider,
            checkpoints = checkpoints,
            onProgress = { progress ->
                telemetry.progress(progress)
                taskDriver.recordProgress(descriptor.taskId, progress)
            },
            beforeCommit = { taskDriver.enterCommitting(descriptor.taskId) },
            timingObserver = archiveTransferTimingObserver,
            onProviderCallStarted = telemetry::providerCallStarted,
            onProviderCallFinished = telemetry::providerCallFinished,
        )
        val request = GameArchiveRestoreRequest(
            taskId = descriptor.taskId,
            scope = descriptor.scope,
            rootContext = descriptor.rootContext,
            expectedRemoteVersion = card,
            backupId = descriptor.backupId,
            staging = restoreStaging,
            materializer = CaltaniaGameArchiveMaterializer(
                authorization = authorization,
                onBytesMaterialized = telemetry::bytesMaterialized,
                onMetadataPhaseStarted = { telemetry.committing(it) },
                onSpaceRequired = { capturedSpaceFailure = it },
                onStagingPath = { it.toString() },
            ),
        )

        return when (val restored = executor.execute(request)) {
            is GameArchiveRestoreResult.Restored -> {
                // The restored manifest must be exactly the requested backup of this game.
                val restoredObjectSha =
                    Sha256Digest.ofBytes(ArchiveManifestJson.encode(restored.manifest))
                // The digest is taken over the re-encoded manifest, so this check holds only if
                // encoding reproduces the exact bytes whose digest the descriptor carries.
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
                // The binding is ensured before the playable target is resolved from the runtime
                // snapshot.
                ensurePlayableBindingForRestoredGame(authorization, descriptor)
                // Any exception while resolving the target is treated as no playable target and
                // ends in LAUNCH_BINDING_REQUIRED.
                val playableTargetId = runCatching {
                    restoredArchivePlayableTargetId(
                        gameId = descriptor.gameId,
                        destination = authorization.destination,
                        targets = runtime.snapshot().targets,
                        resolveCandidate = { targets.resolveFirstCandidate(it) },
                    )
                }.getOrNull()
                // The target id must also parse to a container id; an id that does not parse fails
                // the same way as a missing target.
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
                    val binding = CaltaniaGameContainerBindingPort(context)
                    val write = binding.bind(
                        gameId = descriptor.gameId,
                        targetId = playableTargetId,
                        containerId = playableContainerId,
                    )
                    // Verification reads a fresh runtime snapshot after the write and requires
                    // three checks to agree on the same target: the binding-candidate resolver,
                    // the written options, and the preferred target.
                    write is GameContainerBindingWriteResult.Bound &&
                        runtime.snapshot().targets.let { currentTargets ->
                            restoredArchivePlayableTargetId(
                                gameId = descriptor.gameId,
                                destination = authorization.destination,
                                targets = currentTargets,
                                resolveCandidate = { targets.resolveBindingCandidate(it) },
                            ) == playableTargetId &&
                                write.snapshot.options.count {
                                    // Exactly one option may be selected, enabled and point at the
                                    // target; zero or several such options fail verification.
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
                // Completed chunks are counted as the number of manifest objects, and completed
                // bytes are the manifest's declared stored bytes.
                val recorded = taskDriver.recordSucceeded(
                    taskId = descriptor.taskId,
                    completedBytes = restored.manifest.declaredStoredBytes,
                    completedChunks = restored.manifest.objects.size.toLong(),
                    manifestObjectSha256 = descriptor.manifestObjectSha256,
                )
                // When the store refuses the success record, TASK_STORE_UNAVAILABLE is returned
                // instead of success.
                if (recorded) {
                    succeeded(descriptor.taskId)
                } else {
                    rejected(descriptor.taskId, BackupIssue.TASK_STORE_UNAVAILABLE)
                }
            }

            is GameArchiveRestoreResult.Failed -> {
                val spaceFailure = restored.failure.storageSpaceRequired
                if (spaceFailure != null) {
                    // A space shortage is thrown rather than recorded, so this path leaves no task
                    // failure record and never returns a result.
                    throw StorageSpaceRequiredException(
                        requiredBytes = spaceFailure.requiredBytes,
                        availableBytes = spaceFailure.availableBytes,
                        stagingRoot = restoreStagingRoot,
                        phase = StorageSpacePhase.RESTORE,
                    )
                }
                // A space failure seen by the materializer takes precedence over the executor's
                // generic failure code.
                capturedSpaceFailure?.let { throw it }
                val failure = restored.failure.toTransferFailure()
                // The failure is recorded before the rejected result is returned.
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
}
