package com.caltania.winns.backup

import com.caltania.winns.backup.save.OssSaveOperationExecutionResult
import dev.obnofen.core.backup.provider.ArchiveProviderId
import dev.obnofen.feature.backup.ArchiveLibraryReadResult
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupOssSaveActionResult
import dev.obnofen.feature.backup.BackupServices
import dev.obnofen.feature.backup.LocalGameArchiveCandidatesReadResult
import dev.obnofen.feature.backup.OssSaveCandidatesReadResult
import java.util.concurrent.CancellationException

class WinNsBackupServices : BackupServices {

    private suspend fun readCachedGameArchivesLocked(): ArchiveLibraryReadResult {
        // Missing token, account, binding or matching drive account each yields Unavailable rather
        // than an error.
        if (winnsSessions.currentBearerToken() == null) return ArchiveLibraryReadResult.Unavailable
        val accountId = winnsSessions.currentAccountState()?.userId
            ?: return ArchiveLibraryReadResult.Unavailable
        val binding = archiveScopeStore.read() as? AccountBoundArchiveBinding.Bound
            ?: return ArchiveLibraryReadResult.Unavailable
        if (!canReadBoundArchiveCache(
                binding = binding,
                accountId = accountId,
                baiduAccountOpaqueId = baiduTokens.currentAccountOpaqueId(),
                providerId = ArchiveProviderId("baidu-drive"),
            )
        ) return ArchiveLibraryReadResult.Unavailable
        val result = try {
            scopeBundle(binding.key).coordinator.readCachedLibrary()
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            return ArchiveLibraryReadResult.Unavailable
        }
        // The session or binding may have changed while the cache was read.
        return try {
            val currentBinding = archiveScopeStore.read()
            // Repeats every precondition from the start and also requires the same binding key,
            // because a rebind to another key must not surface the old key's library.
            val stillBound = winnsSessions.currentBearerToken() != null &&
                winnsSessions.currentAccountState()?.userId == accountId &&
                currentBinding is AccountBoundArchiveBinding.Bound &&
                currentBinding.key == binding.key &&
                canReadBoundArchiveCache(
                    binding = currentBinding,
                    accountId = accountId,
                    baiduAccountOpaqueId = baiduTokens.currentAccountOpaqueId(),
                    providerId = ArchiveProviderId("baidu-drive"),
                )
            if (!stillBound) return ArchiveLibraryReadResult.Unavailable
            // The list is remembered only after every check passes, so a cached list is never
            // stored under a key that stopped being bound during the read.
            rememberArchiveList(result, binding.key)
            result
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            ArchiveLibraryReadResult.Unavailable
        }
    }

    override suspend fun readLocalGameArchiveCandidates(): LocalGameArchiveCandidatesReadResult {
        val bundle = currentScopeBundleForCache()
            ?: return LocalGameArchiveCandidatesReadResult.Unavailable
        // A bundle without a coordinator is reported as Unavailable.
        return bundle.coordinator?.readLocalCandidates()
            ?: LocalGameArchiveCandidatesReadResult.Unavailable
    }

    override suspend fun readOssSaveCandidates(): OssSaveCandidatesReadResult {
        return ossSaveExecutor?.readCandidates()
            ?: OssSaveCandidatesReadResult.Unavailable
    }

    override suspend fun requestOssSaveUpload(slotItemId: String): BackupOssSaveActionResult {
        // Reads the executor once so that preparing and scheduling both use the same instance.
        val executor = ossSaveExecutor
            ?: return BackupOssSaveActionResult.Rejected(BackupIssue.OSS_ACTION_UNAVAILABLE)
        return scheduleOssSave(executor, executor.prepareUpload(slotItemId))
    }

    override suspend fun requestOssSaveRestore(slotItemId: String): BackupOssSaveActionResult {
        val executor = ossSaveExecutor
            ?: return BackupOssSaveActionResult.Rejected(BackupIssue.OSS_ACTION_UNAVAILABLE)
        return scheduleOssSave(executor, executor.prepareRestore(slotItemId))
    }

    internal suspend fun resumePreparedOssSaveOperation(
        operationId: String
    ): OssSaveOperationExecutionResult {
        // Without an executor the caller still gets a Failed result carrying its own operation id.
        return ossSaveExecutor?.resumeOperation(operationId)
            ?: OssSaveOperationExecutionResult.Failed(
                operationId = operationId,
                issue = BackupIssue.OSS_ACTION_UNAVAILABLE,
                invalidation = null,
            )
    }

    internal fun pendingOssSaveOperationIds(): List<String> =
        ossSaveExecutor?.pendingOperationIds().orEmpty()

    override suspend fun requestGameArchiveUpload(slotItemId: String) =
        requestGameArchiveMove(slotItemId)

}
