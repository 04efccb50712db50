package com.caltania.winns.backup.archive

import com.caltania.winns.storage.StorageSpaceRequiredException
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.feature.backup.BackupIssue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WinNsBaiduGameArchiveCoordinator(
    internal val descriptors: GameArchiveOperationDescriptorStore,
    internal val taskDriver: GameArchiveTaskStateDriver,
) {
    /**
     * Uploads run one at a time, and so do restores, but an upload and a restore can run at the
     * same time.
     */
    private val uploadExecutionMutex = Mutex()
    private val restoreExecutionMutex = Mutex()

    suspend fun resumePreparedTask(
        operationId: TransferTaskId,
        provider: GameArchiveProviderPort,
        scope: ProviderArchiveScope,
        beforeLocalRelease: suspend () -> Unit,
    ): GameArchiveTaskExecutionResult {
        val descriptor = when (val read = descriptors.readTask(operationId)) {
            is GameArchiveOperationDescriptorRead.Found -> read.descriptor
            GameArchiveOperationDescriptorRead.Missing -> return rejectResumeAfterSettlement(
                operationId,
                issue = BackupIssue.STALE_TASK,
                code = TransferFailureCode.INTEGRITY_FAILED,
                retryable = false,
            )

            // Corrupt and unreadable stores get the same non-retryable store-unavailable
            // rejection.
            GameArchiveOperationDescriptorRead.Corrupt,
            GameArchiveOperationDescriptorRead.Unavailable,
                -> return rejectResumeAfterSettlement(
                operationId,
                issue = BackupIssue.TASK_STORE_UNAVAILABLE,
                code = TransferFailureCode.INTEGRITY_FAILED,
                retryable = false,
            )
        }
        // A record read under this id that names another task is treated as stale, the same as a
        // missing one.
        if (descriptor.taskId != operationId) {
            return rejectResumeAfterSettlement(
                operationId,
                issue = BackupIssue.STALE_TASK,
                code = TransferFailureCode.INTEGRITY_FAILED,
                retryable = false,
            )
        }
        // A scope or provider that differs from the stored descriptor is reported as an account
        // mismatch. This is the only rejection marked retryable, since resuming under the matching
        // account can succeed.
        if (descriptor.scope != scope || provider.providerId != scope.providerId) {
            return rejectResumeAfterSettlement(
                operationId,
                issue = BackupIssue.BAIDU_ACCOUNT_MISMATCH,
                code = TransferFailureCode.AUTHORIZATION_REQUIRED,
                retryable = true,
            )
        }
        // runCatching also catches cancellation, so the handler below has to rethrow it.
        return runCatching {
            when (descriptor.kind) {
                GameArchiveOperationKind.UPLOAD -> uploadExecutionMutex.withLock {
                    executeUploadLocked(
                        provider = provider,
                        descriptor = descriptor,
                        beforeLocalRelease = beforeLocalRelease,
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
            // Any other exception is recorded as a non-retryable internal failure before the
            // rejection is returned.
            taskDriver.recordFailure(
                operationId,
                TransferFailureCode.INTERNAL,
                false,
            )
            rejected(operationId, BackupIssue.ARCHIVE_ACTION_REJECTED)
        }
    }

}
