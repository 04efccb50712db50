package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.ArchiveUploadLivePhase
import dev.obnofen.core.backup.task.TaskLiveTelemetry
import dev.obnofen.core.backup.task.TaskLiveTelemetryRegistry
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.core.backup.task.TransferStage
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.data.transfer.ArchiveTransferTimingObserver
import dev.obnofen.data.transfer.FileArchiveTransferCheckpointStore
import dev.obnofen.data.transfer.GameArchivePublishExecutor
import dev.obnofen.data.transfer.GameArchivePublishResult
import dev.obnofen.data.transfer.LazyGameArchivePublishRequest
import dev.obnofen.data.transfer.ValidatedRemoteGameArchiveCard
import dev.obnofen.feature.backup.BackupIssue
import java.nio.file.Path
import kotlin.jvm.internal.Ref

internal class WinNsBaiduGameArchiveCoordinator(
    private val taskRepository: TransferTaskRepository,
    private val taskDriver: GameArchiveTaskStateDriver,
    private val checkpoints: FileArchiveTransferCheckpointStore,
    private val planner: CaltaniaGameArchivePlanner,
    private val uploadWorkRoot: Path,
    private val readbackSpools: TaskPrivateArchiveReadbackSpoolPort,
    private val localRelease: GameArchiveLocalRelease,
    private val archiveTransferTimingObserver: ArchiveTransferTimingObserver,
) {
    private companion object

    /**
     * Plans, publishes and locally releases one game archive. A task is marked succeeded only
     * after the index check and local release both pass, and every failure path records a failure
     * before returning rejected.
     */
    private suspend fun executeUploadWithSourceRunLease(
        provider: GameArchiveProviderPort,
        descriptor: GameArchiveOperationDescriptor,
        beforeLocalRelease: GameArchiveLocalRelease.MembershipProofRequest.() -> Map<String, Any?>,
    ): GameArchiveTaskExecutionResult {
        val taskId = descriptor.taskId

        // Start the live telemetry from the stored checkpoint and the last known total, if any.
        val priorTasks = taskRepository.read(taskId) as? RepositoryRead.Found<TransferTask>
        // Any read result other than Found, such as missing or failed, counts as a fresh start
        // with zero confirmed bytes.
        val priorTask = priorTasks?.value
        val priorTelemetry = TaskLiveTelemetryRegistry.get(taskId)
        val priorTelemetryBytes = priorTask?.checkpoint?.confirmedBytes ?: 0L
        val totalFromPrior = priorTelemetry?.totalTargetBytes?.takeIf { it > 0 } ?: 0L
        // Resumed progress is confirmed bytes over the last known total, e.g. 400 of 1000 gives
        // 0.4. It is capped at 0.99 so a resumed task never shows as finished before it publishes.
        val initialFraction: Float = if (totalFromPrior > 0L && priorTelemetryBytes > 0L) {
            (priorTelemetryBytes.toDouble() / totalFromPrior)
                .toFloat()
                .coerceIn(0f, 0.99f)
        } else if (priorTelemetryBytes > 0L) {
            // With confirmed bytes but no known total, the previous live fraction is reused when
            // there is one.
            priorTelemetry?.progressFraction ?: 0.005f
        } else {
            // A small non-zero start so a fresh task shows some movement before encoding reports.
            0.005f
        }
        val initialMessage: String = if (priorTelemetryBytes > 0L) {
            "\u6B63\u5728\u51C6\u5907\u6062\u590D\u4E0A\u4F20: \u6821\u9A8C\u672C\u5730\u4E0E\u65AD\u70B9\u6570\u636E..."
        } else {
            "\u6B63\u5728\u51C6\u5907\u4E0A\u4F20: \u7D22\u5F15\u672C\u5730\u6E38\u620F\u6570\u636E..."
        }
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
                phase = ArchiveUploadLivePhase.ENCODING,
            ),
        )

        val planResult = planner.createLazy(
            CaltaniaGameArchivePlanRequest(
                taskId,
                descriptor.backupId,
                descriptor.gameId,
                descriptor.targetId,
                null,
            ),
            uploadWorkRoot,
            ::targetMapFor,
        )
        val plan = when (planResult) {
            is CaltaniaGameArchiveLazyPlanResult.Rejected -> {
                // The try/finally below is not entered yet, so the live telemetry must be removed
                // here.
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
        // A plan built for another target means the source changed under the task. This is
        // recorded as non-retryable, and the plan is closed by hand because the finally block does
        // not cover it.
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
        // These holders are filled by the manifest recorder and the source validation step while
        // the publish runs, and read only after it returns.
        val boundManifestSha = Ref.ObjectRef<Sha256Digest?>()
        val sourceValidatedForIndex = Ref.BooleanRef()
        val uploadTelemetry = GameArchiveUploadTelemetry(
            taskId,
            plan.sourceBytes,
            plan.objectCount,
            { plan.mode.uploadTelemetrySource() },
            priorTelemetryBytes,
        )
        try {
            uploadTelemetry.start()
            val exec = GameArchivePublishExecutor(
                provider = provider,
                checkpoints = checkpoints,
                archiveTransferTimingObserver = ArchiveTransferTimingObserver { event ->
                    archiveTransferTimingObserver.recorded(event)
                },
                archiveUploadSamples = uploadTelemetry.samples(),

                sourceValidator = sourceValidationStep(plan, sourceValidatedForIndex),
                commitEnter = suspend { taskDriver.enterCommitting(taskId) },
                onProgress = { confirmedBytes: Long, _: Long, _: Int, _: Int ->
                    // Progress persistence failures must not abort the upload.
                    runCatching {
                        taskDriver.recordProgress(
                            taskId,
                            confirmedBytes,
                            plan.sourceBytes,
                        )
                    }
                },
                cloudArchiveTransmitSlots = 2,
                attemptSpools = readbackSpools,
            )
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
                codecPublisher(WinNsArchiveCodec),
                manifestRecorder(descriptor, this, boundManifestSha, provider),
                emptyList(),
                null,
                null,
            )
            val published = exec.executeLazy(request)
            when (published) {
                is GameArchivePublishResult.Published -> {
                    val publishedManifest = requireNotNull(plan.manifest)
                    // Throws if the recorder never bound a manifest digest during a publish that
                    // reported success.
                    val manifestSha = requireNotNull(boundManifestSha.element)
                    // Null when the index lists zero or several archives, and either case fails
                    // the match below.
                    val indexVersion = published.index.archives.singleOrNull()
                    // The published index must describe exactly this backup at revision 1.
                    val indexMatches = published.index.gameId == descriptor.gameId
                        && published.index.revision == 1L
                        && indexVersion != null
                        && indexVersion.backupId == descriptor.backupId
                        && indexVersion.manifestSha256 == manifestSha
                    // A mismatching index is an integrity failure and is not retried.
                    if (!indexMatches) {
                        taskDriver.recordFailure(taskId, TransferFailureCode.INTEGRITY_FAILED, false)
                        return rejected(taskId, BackupIssue.ARCHIVE_ACTION_REJECTED)
                    }
                    cacheCloudCard_DLXbE1A(
                        descriptor.gameId,
                        ValidatedRemoteGameArchiveCard(
                            published.index,
                            published.indexObject,
                        ),
                    )
                    // The local release hook may set a blocking issue before it releases anything.
                    val preReleaseIssue = Ref.ObjectRef<BackupIssue?>()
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
                            // If the hook blocked the release, that issue is returned with a
                            // retryable failure instead of the generic incomplete-release result.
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
                    val succeededRecorded = taskDriver.recordSucceeded(
                        taskId,
                        publishedManifest.declaredStoredBytes,
                        publishedManifest.objects.size.toLong(),
                        manifestSha,
                    )
                    // The archive is already published here, yet the task still reports rejected
                    // when the store could not record success.
                    if (!succeededRecorded) {
                        return rejected(taskId, BackupIssue.TASK_STORE_UNAVAILABLE)
                    }
                    return succeeded(taskId)
                }
                is GameArchivePublishResult.Failed -> {
                    // A space failure found by the plan is rethrown rather than stored as a task
                    // failure.
                    plan.spaceFailure?.let { throw it }
                    val failure = published.failure.toTransferFailure()
                    taskDriver.recordFailure(taskId, failure.code, failure.retryable)
                    return rejected(taskId, published.failure.toBackupIssue())
                }
            }
        } finally {
            // The nested finally closes the plan even if closing the telemetry throws.
            try {
                uploadTelemetry.close()
            } finally {
                plan.close()
            }
        }
    }

}
