/*
 * Routes each task repository call to the repository bound to the signed-in account, with a
 * fallback repository behind it. Every public method first resolves the bound repository through
 * boundRepository, which checks the session and the store's binding again on each call, so the
 * route can change between calls. Reads and writes use the fallback only when nothing is bound,
 * while scans and deletes consult both.
 */
package com.caltania.winns.backup

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.repository.QuarantinedRecord
import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.repository.RepositoryIssueCode
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.RepositoryScan
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.RepositoryWrite
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.TransferTask

/**
 * 按当前百度账号绑定的仓库读写传输任务；无有效会话或未绑定时只使用 fallback 仓库，两者都有时合并扫描结果。
 */
internal class CurrentAccountTransferTaskRepository(
    private val store: AccountBoundArchiveScopeStore,
    private val repositoryFor: (AccountBoundArchiveScopeKey) -> TransferTaskRepository?,
    private val hasValidAccountSession: () -> Boolean,
    private val fallbackRepository: TransferTaskRepository?,
) : TransferTaskRepository {
    override suspend fun read(taskId: TransferTaskId): RepositoryRead<TransferTask> {
        // A Missing result from the bound repository is returned as it is; the fallback is read
        // only when no repository is bound.
        boundRepository()?.read(taskId)?.let { return it }
        return fallbackRepository?.read(taskId) ?: RepositoryRead.Missing
    }

    override suspend fun scan(includeTerminal: Boolean): RepositoryScanResult<TransferTask> {
        val boundResult = boundRepository()?.scan(includeTerminal)
        val fallback = fallbackRepository
            ?: return boundResult ?: RepositoryScanResult.Completed(RepositoryScan(emptyList(), emptyList()))
        val fallbackResult = fallback.scan(includeTerminal)
        if (boundResult == null) return fallbackResult
        // If either scan did not complete, the bound result wins, so a completed bound scan hides
        // a failed fallback scan.
        if (boundResult !is RepositoryScanResult.Completed || fallbackResult !is RepositoryScanResult.Completed) {
            return boundResult
        }
        // Bound entries come first, so on a duplicate taskId or recordKey the bound copy is kept.
        return RepositoryScanResult.Completed(
            RepositoryScan(
                records = (boundResult.scan.records + fallbackResult.scan.records)
                    .distinctBy(TransferTask::taskId),
                quarantined = (boundResult.scan.quarantined + fallbackResult.scan.quarantined)
                    .distinctBy(QuarantinedRecord::recordKey),
            ),
        )
    }

    /**
     * As with read, a failed bound write is returned and not retried on the fallback.
     */
    override suspend fun store(
        task: TransferTask,
        expectation: RecordExpectation,
    ): RepositoryWrite<TransferTask> = boundRepository()?.store(task, expectation)
        ?: fallbackRepository?.store(task, expectation)
        ?: RepositoryWrite.Unavailable(RepositoryIssueCode.STORAGE_UNAVAILABLE)

    override suspend fun delete(taskId: TransferTaskId): Boolean {
        // Reports true if either repository deleted, e.g. bound true and fallback false gives
        // true.
        val bound = boundRepository()?.delete(taskId) ?: false
        // The fallback repository is always asked to delete as well.
        return fallbackRepository?.let { it.delete(taskId) || bound } ?: bound
    }

    private fun boundRepository(): TransferTaskRepository? {
        // A session check that throws counts as signed out.
        val signedIn = runCatching { hasValidAccountSession() }.getOrDefault(false)
        if (!signedIn) return null
        // Any binding other than Bound gives no repository, and repositoryFor may itself return
        // null.
        return when (val binding = store.read()) {
            is AccountBoundArchiveBinding.Bound -> repositoryFor(binding.key)
            else -> null
        }
    }
}
