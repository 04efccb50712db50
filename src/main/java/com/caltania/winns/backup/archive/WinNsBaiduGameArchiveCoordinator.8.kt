package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.RemoteArchiveQuery
import dev.obnofen.core.backup.provider.RemoteArchiveQueryResult
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.backup.BackupIssue

/**
 * Result of allocating a new upload generation: the stored descriptor, or the issue that stopped
 * it.
 */
private sealed interface UploadGenerationCreation {
    data class Created(val descriptor: GameArchiveOperationDescriptor) : UploadGenerationCreation
    data class Rejected(val issue: BackupIssue) : UploadGenerationCreation
}

class WinNsBaiduGameArchiveCoordinator private constructor(
    internal val descriptors: GameArchiveOperationDescriptorStore,
    private val taskRepository: TransferTaskRepository,
    private val targets: CaltaniaArchiveTargetResolver,
) {

    private suspend fun prepareUploadLocked(
        provider: GameArchiveProviderPort,
        scope: ProviderArchiveScope,
        gameId: GameId,
        beforePersistNewUpload: (suspend (GameArchiveOperationDescriptor) -> Boolean)?,
    ): PreparedCaltaniaBaiduArchiveAction {
        // The provider and the scope must agree before the task store is read at all.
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
        // This applies to reused and newly created descriptors alike, so a pending upload from
        // another scope or operation kind is never carried on under this scope.
        if (existing.kind != GameArchiveOperationKind.UPLOAD || existing.scope != scope) {
            return prepareRejected(BackupIssue.BAIDU_ACCOUNT_MISMATCH)
        }
        // The hook is bound to the exact descriptor about to be persisted. A null hook means the
        // task is persisted without an authorization step.
        val authorization: (suspend () -> Boolean)? = beforePersistNewUpload?.let { authorize ->
            suspend { authorize(existing) }
        }
        return persistUploadAfterAuthorization(authorization) {
            persistPreparedTask(existing, TransferTaskKind.GAME_ARCHIVE_UPLOAD)
        }
    }

    private suspend fun readPendingUploadGeneration(gameId: GameId): PendingUploadGeneration =
        when (val scan = taskRepository.scan(true)) {
            is RepositoryScanResult.Completed -> {
                // Any quarantined record makes the store unusable for this game too, since it
                // could be an unreadable pending upload for the same game.
                if (scan.scan.quarantined.isNotEmpty()) {
                    PendingUploadGeneration.Unavailable
                } else {
                    when (val selection = selectPendingUploadTask(scan.scan.records, gameId)) {
                        PendingUploadTaskSelection.Allocate -> PendingUploadGeneration.Vacant
                        // When several tasks could be reused, none is picked and the store is
                        // reported unavailable.
                        PendingUploadTaskSelection.Ambiguous -> PendingUploadGeneration.Unavailable
                        is PendingUploadTaskSelection.Reuse -> {
                            val task = selection.task
                            val descriptor = when (val read = descriptors.readTask(task.taskId)) {
                                is GameArchiveOperationDescriptorRead.Found -> read.descriptor
                                // Missing, corrupt or unreadable descriptors for a pending task
                                // all block reuse, and no new generation is allocated over them.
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

    private suspend fun createUploadGeneration(
        provider: GameArchiveProviderPort,
        scope: ProviderArchiveScope,
        gameId: GameId,
    ): UploadGenerationCreation {
        val target = exactLocalTarget(gameId) ?: return UploadGenerationCreation.Rejected(
            BackupIssue.LOCAL_GAME_NOT_AVAILABLE,
        )
        val displayName = target.title.normalizedDisplayName() ?: return UploadGenerationCreation.Rejected(
            BackupIssue.LOCAL_GAME_NOT_AVAILABLE,
        )
        // The archive source must resolve to Ready now, before any provider call is made.
        if (targets.resolveArchiveSource(target.id) !is CaltaniaArchiveTargetResult.Ready) {
            return UploadGenerationCreation.Rejected(BackupIssue.LOCAL_GAME_NOT_AVAILABLE)
        }
        // The skeleton is built first so the query carries the same root context that will be
        // stored.
        val descriptor = newUploadDescriptorSkeleton(scope, gameId, target.id, displayName)
        val query = RemoteArchiveQuery(
            descriptor.rootContext,
            GameArchiveLayoutV1.gameIndex(gameId),
            scope,
        )
        // The remote query runs before anything is stored, so a failure or an existing remote
        // archive leaves no local descriptor behind.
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
        // Existing is accepted like Created, so a matching descriptor stored earlier is reused.
        // Its scope is still checked by the caller.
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
}
