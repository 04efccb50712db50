/*
 * Prepares a restore transfer task for one game backup, reusing a pending restore generation
 * recorded in the task repository when one fits and creating one otherwise. prepareRestoreLocked
 * checks the provider against the scope and asks readPendingRestoreGeneration for an existing
 * descriptor. When the slot is vacant it calls createRestoreGeneration. It then checks that the
 * descriptor matches the requested scope and backup, and persists the task.
 * readPendingRestoreGeneration scans the repository, validates each owned restore record against
 * its stored descriptor and lets selectPendingRestoreTask choose between reuse, allocation and
 * ambiguity.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.backup.BackupIssue
import java.util.LinkedHashMap

internal class WinNsBaiduGameArchiveCoordinator(private val taskRepository: TransferTaskRepository) {
    /**
     * Descriptor store shared with the read path below, which looks up each candidate task's
     * descriptor here.
     */
    internal val descriptors = GameArchiveOperationDescriptorStore()
    private suspend fun prepareRestoreLocked(
        provider: GameArchiveProviderPort,
        scope: ProviderArchiveScope,
        gameId: GameId,
        backupId: BackupId,
        destinationSelectionId: String,
    ): PrepareResult<TransferTaskId> {
        // A provider serving a different account than the scope is rejected before the task store
        // is touched.
        if (provider.providerId != scope.providerId)
            return prepareRejected(BackupIssue.BAIDU_ACCOUNT_MISMATCH)
        // An unreadable, quarantined or ambiguous store surfaces as TASK_STORE_UNAVAILABLE, never
        // as a fresh allocation.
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
        // Reused and newly created descriptors pass the same check, so a pending generation for
        // another scope or backup is refused rather than persisted under this request.
        if (
            descriptor.kind != GameArchiveOperationKind.RESTORE ||
                descriptor.scope != scope ||
                descriptor.backupId != backupId
        ) {
            return prepareRejected(BackupIssue.BAIDU_ACCOUNT_MISMATCH)
        }
        // The persisted task is always tagged GAME_ARCHIVE_RESTORE, matching the kind that
        // readPendingRestoreGeneration filters for on later calls.
        return persistPreparedTask(
            descriptor = descriptor,
            kind = TransferTaskKind.GAME_ARCHIVE_RESTORE,
        )
    }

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
        // Any quarantined record blocks the lookup, even one belonging to another game, since a
        // hidden record could own this generation.
        if (scan.quarantined.isNotEmpty()) return PendingRestoreGeneration.Unavailable
        // Keyed by task id so that a Reuse selection, which carries only the task, can be mapped
        // back to its validated descriptor.
        val descriptorsByTask = LinkedHashMap<TransferTaskId, GameArchiveOperationDescriptor>()
        // The returns inside this inline map leave readPendingRestoreGeneration itself. So the
        // first inconsistent record makes the whole result Unavailable, and no partial candidate
        // list is used.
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
                        // A missing descriptor for a task that owns a generation counts as
                        // unavailable, not vacant, so no second generation is allocated beside it.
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
        return when (selection) {
            // Allocate means no candidate was found to reuse; the caller then creates a new
            // generation.
            PendingRestoreTaskSelection.Allocate -> PendingRestoreGeneration.Vacant
            PendingRestoreTaskSelection.Ambiguous -> PendingRestoreGeneration.Unavailable
            is PendingRestoreTaskSelection.Reuse -> {
                // The selected task should always be in the map, since every candidate was added
                // there; the fallback keeps a miss from passing as Vacant.
                val descriptor =
                    descriptorsByTask[selection.task.taskId]
                        ?: return PendingRestoreGeneration.Unavailable
                PendingRestoreGeneration.Found(descriptor)
            }
        }
    }

    private companion object {
        /**
         * Computed once, when the companion is initialised. Tasks recorded under any other policy
         * digest fail the candidate check and make the read Unavailable.
         */
        val ARCHIVE_POLICY_SHA256: Sha256Digest = archivePolicySha256().requireSha256Fingerprint()
    }
}
