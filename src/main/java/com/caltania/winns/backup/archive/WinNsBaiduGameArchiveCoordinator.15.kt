/*
 * Coordinates game archive tasks. It maps the task driver's preparation outcome to an execution
 * decision, checks a remote game index before upload, and picks how a restore destination is
 * authorized. The upload check fetches the index location through the provider and then compares
 * the exact remote card. All collaborators are injected through the constructor, and the class
 * holds no other mutable state.
 */
package com.caltania.winns.backup.archive

import android.content.Context
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.archive.ArchiveManifest
import dev.obnofen.core.backup.game.CloudArchiveState
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.RemoteArchiveQuery
import dev.obnofen.core.backup.provider.RemoteArchiveQueryResult
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.data.transfer.GameArchiveCompletionJson
import dev.obnofen.data.transfer.GameArchiveCompletionRecord
import dev.obnofen.feature.backup.BackupIssue

class WinNsBaiduGameArchiveCoordinator(
    private val context: Context,
    private val taskDriver: GameArchiveTaskStateDriver,
    private val targets: CaltaniaArchiveTargetResolver,
    private val restoreDestinations: GameArchiveRestoreDestinationPort,
) {
    /**
     * Asks the task driver to prepare the task using its identity fields and the fixed policy
     * hash, then turns each preparation outcome into a PreparedExecution.
     */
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
            // An identity mismatch is recorded on the task as a non-retryable integrity failure
            // before rejecting, whereas an unavailable store is rejected without touching the task
            // record.
            taskDriver.recordExecutionFailure(
                descriptor.taskId, TransferFailureCode.INTEGRITY_FAILED, retryable = false,
            )
            PreparedExecution.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
        }
        ArchiveTaskPreparation.StorageUnavailable -> PreparedExecution.Rejected(
            BackupIssue.TASK_STORE_UNAVAILABLE,
        )
        // A task that already succeeded is reported as such rather than rejected, so callers can
        // skip re-running it.
        ArchiveTaskPreparation.AlreadySucceeded -> PreparedExecution.AlreadySucceeded
        ArchiveTaskPreparation.NotRunnable -> PreparedExecution.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
    }

    /**
     * Allows an upload only when there is no remote index, or when the existing index matches
     * exactly what this descriptor and manifest would produce.
     */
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
                    null,
                ),
            )
        ) {
            is ProviderCallResult.Failure -> return UploadIndexPreflight.Failed(
                call.failure.toTransferFailure(),
                call.failure.toBackupIssue(),
            )
            is ProviderCallResult.Success -> call.value
        }
        // With no index at the location, nothing exists to conflict with, so the upload may
        // proceed.
        if (query is RemoteArchiveQueryResult.Missing) return UploadIndexPreflight.Allowed
        return when (
            val lookup = readExactRemoteCard(provider, descriptor.scope, descriptor.gameId)
        ) {
            is RemoteCardLookup.Found -> {
                val card = lookup.card
                // The card must list exactly one archive; an index with zero or several entries is
                // treated as an integrity failure.
                val entry = card.index.archives.singleOrNull() ?: return integrityPreflightFailure()
                val completion = GameArchiveCompletionRecord.create(
                    manifest,
                    manifestSha256,
                    descriptor.completedAtEpochMillis,
                )
                // The completion record is rebuilt from the manifest and the descriptor's
                // completion time and hashed as encoded JSON, so it only matches if the stored
                // record encodes to identical bytes.
                val completionSha256 = Sha256Digest.ofBytes(GameArchiveCompletionJson.encode(completion))
                // Every field must agree, including a revision of exactly 1, so an index at
                // revision 2 is rejected even if its entry matches.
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
            // An index that exists but whose card is missing or invalid is treated as an integrity
            // failure, not as absent.
            RemoteCardLookup.MissingOrInvalid -> integrityPreflightFailure()
        }
    }

    /**
     * If the explicit destination port returns null, authorization falls through to the target
     * resolver.
     */
    private fun authorizeRestore(descriptor: GameArchiveOperationDescriptor): CaltaniaArchiveDestinationResult {
        // An explicit restore destination binding wins; otherwise the target resolver decides.
        descriptor.restoreDestination?.let { source ->
            restoreDestinations.authorize(
                taskId = descriptor.taskId,
                backupId = descriptor.backupId,
                gameId = descriptor.gameId,
                targetId = descriptor.targetId,
                source = source,
            )?.let { return it }
        }
        // The resolver request carries no capability.
        return targets.authorizeRestore(
            CaltaniaArchiveRestoreAuthorizationRequest(
                taskId = descriptor.taskId,
                backupId = descriptor.backupId,
                gameId = descriptor.gameId,
                targetId = descriptor.targetId,
                capability = null,
            ),
        )
    }

    private companion object {
        /**
         * A string of 'f' characters as long as a hex SHA-256 digest, passed as the policy hash
         * when preparing every task.
         */
        private val ARCHIVE_POLICY_SHA256: String =
            "f".repeat(Sha256Digest.HEX_LENGTH)
    }
}
