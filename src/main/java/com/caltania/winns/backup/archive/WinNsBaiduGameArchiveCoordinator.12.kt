/*
 * Coordinates game-archive work against a remote provider. It looks up a game's single card in the
 * remote catalog, persists a task record through a shared task driver, and runs uploads only while
 * holding a per-game source lease. The driver resolves task ids through the permission operation
 * ledger, so both share task identity. An upload must prepare its task first, then take the lease,
 * then run, and the lease is released on every exit after it is acquired.
 */
package com.caltania.winns.backup.archive

import android.content.Context
import com.caltania.winns.runtime.GameArchiveSourceRunGate
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.model.GameId
import dev.obnofen.data.transfer.GameArchiveCatalogReadResult
import dev.obnofen.data.transfer.GameArchiveCatalogReader
import dev.obnofen.feature.backup.BackupIssue

internal class WinNsBaiduGameArchiveCoordinator(
    private val context: Context,
    private val cryptoProvider: GameArchiveCryptoProvider = ALZXBasedGameArchiveCryptoProvider.shared,
    private val backupDependency: BackupDocumentDependency? = null,
    private val permissionOperationLedger: GameArchivePermissionOperationLedger = GameArchivePermissionOperationLedger.shared,
    private val catalogTimingObserver: (GameArchiveCatalogTimingEvent) -> Unit = {},
    private val onOperationSucceeded: suspend (
        TransferTaskKind,
        String,
    ) -> GameArchiveOperationFollowUp = { _, _ ->
        GameArchiveOperationFollowUp()
    },
    private val localRecordsChanged: () -> Unit = {},
) {
    // The driver is a shared instance built from the application context rather than the caller's
    // context, and it takes task ids from the ledger's authoritativeTaskId.
    internal val taskDriver: GameArchiveTaskStateDriver = WinNsGameArchiveTaskStateDriver.shared(
        context = context.applicationContext,
        resolveTaskId = permissionOperationLedger::authoritativeTaskId,
    )

    private suspend fun readExactRemoteCard(
        provider: GameArchiveProviderPort,
        archiveScope: ProviderArchiveScope,
        gameId: GameId,
    ): RemoteCardLookup {
        // Reads the whole catalog for the scope with a fresh "lookup" read context, then narrows
        // the result to the one game.
        return when (val result = GameArchiveCatalogReader(provider, catalogTimingObserver = catalogTimingObserver).read(
            context = newReadContext("lookup"),
            archiveScope = archiveScope,
        )) {
            is GameArchiveCatalogReadResult.Completed -> {
                // A completed read that reports a different scope than the one requested is
                // treated as missing or invalid rather than used.
                if (result.scope != archiveScope) return RemoteCardLookup.MissingOrInvalid
                // Exactly one card must belong to the game; duplicates count as invalid.
                val matches = result.games.filter { it.index.gameId == gameId }
                // For example, zero or two matching cards give MissingOrInvalid, and exactly one
                // gives Found wrapping that card.
                matches.singleOrNull()?.let(RemoteCardLookup::Found) ?: RemoteCardLookup.MissingOrInvalid
            }
            is GameArchiveCatalogReadResult.Failed -> {
                val failure = result.failure.providerFailure
                // If the failure carries no provider failure, it is reported as an integrity
                // failure with ARCHIVE_ACTION_REJECTED. Otherwise the provider failure's own
                // transfer and issue mappings are used.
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

    private suspend fun persistPreparedTask(
        descriptor: GameArchiveOperationDescriptor,
        kind: TransferTaskKind,
    ): GameArchiveTaskPreparationResult {
        // Ready and AlreadySucceeded both yield Prepared with the descriptor's task id, so an
        // already finished task is not rejected here. attemptSha256 is always the fixed policy
        // hash.
        return when (
            taskDriver.ensurePersistedTask(
                taskId = descriptor.taskId,
                kind = kind,
                gameId = descriptor.gameId,
                archiveIdempotencyKey = descriptor.rootContext.idempotencyKey,
                requestSha256 = descriptor.requestSha256,
                attemptSha256 = ARCHIVE_POLICY_SHA256,
                createdAtMillis = descriptor.createdAtEpochMillis,
            )
        ) {
            is ArchiveTaskPreparation.Ready,
            ArchiveTaskPreparation.AlreadySucceeded,
            -> GameArchiveTaskPreparationResult.Prepared(descriptor.taskId)
            // IdentityMismatch and NotRunnable both become ARCHIVE_ACTION_REJECTED, while
            // StorageUnavailable becomes TASK_STORE_UNAVAILABLE.
            ArchiveTaskPreparation.IdentityMismatch,
            ArchiveTaskPreparation.NotRunnable,
            -> prepareRejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
            ArchiveTaskPreparation.StorageUnavailable -> prepareRejected(BackupIssue.TASK_STORE_UNAVAILABLE)
        }
    }

    private suspend fun executeUploadLocked(
        provider: GameArchiveProviderPort,
        descriptor: GameArchiveOperationDescriptor,
        beforeLocalRelease: (GameArchiveLocalCommitContext) -> Unit,
    ): GameArchiveTaskExecutionResult {
        val kind = TransferTaskKind.GAME_ARCHIVE_UPLOAD
        val preparationResult = prepareTaskForExecution(descriptor, kind)
        when (preparationResult) {
            // A task that already succeeded returns success without taking the lease or calling
            // the provider, so repeating the call does not upload again.
            PreparedExecution.AlreadySucceeded -> return succeeded(descriptor.taskId)
            is PreparedExecution.Rejected -> return rejected(descriptor.taskId, preparationResult.issue)
            is PreparedExecution.Ready -> Unit
        }
        // If the gate returns no lease, the task is recorded as a non-retryable GAME_RUNNING
        // failure before LOCAL_GAME_RUNNING is returned.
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
            // Closing the lease in finally releases it even when the upload throws, so the gate is
            // not left held for this game.
            sourceLease.close()
        }
    }

    companion object {
        /**
         * The hash of a constant label is computed once when the companion object is initialised,
         * and each prepared task is stamped with it as attemptSha256.
         */
        private val ARCHIVE_POLICY_SHA256: String = Sha256.hex("caltania-baidu-composite-game-archive-v3")
    }
}
