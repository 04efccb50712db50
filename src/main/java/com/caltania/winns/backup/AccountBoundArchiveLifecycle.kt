/*
 * Binds archive transfer work to one account scope at a time and switches or clears that binding
 * on request. Activation and detach run under one process-wide mutex. Each first moves the store
 * into an invalidating state, then settles the previous scope's archive tasks and lets the
 * quiescer stop or await them. Only after that does it bind the new key or clear the store. The
 * fence methods start invalidation directly, without taking the mutex.
 */
package com.caltania.winns.backup

import com.caltania.winns.backup.archive.GameArchiveTaskStateDriver
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.core.backup.task.TransferTaskKind
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AccountBoundArchiveLifecycle(
    private val store: AccountBoundArchiveScopeStore,
    private val repositoryFor: (AccountBoundArchiveScopeKey) -> TransferTaskRepository,
    private val quiescer: AccountBoundArchiveQuiescer,
) {
    /**
     * Same-key rebinds return changed = false. A different or half-invalidated binding goes
     * through switchFrom. An unbound store is claimed only if bindIfUnbound still sees it unbound.
     */
    suspend fun activate(key: AccountBoundArchiveScopeKey): AccountBoundArchiveActivation =
        LIFECYCLE_MUTEX.withLock {
            when (val binding = store.read()) {
                is AccountBoundArchiveBinding.Bound ->
                    if (binding.key == key) {
                        AccountBoundArchiveActivation.Active(key, changed = false)
                    } else {
                        switchFrom(binding.key, key)
                    }
                is AccountBoundArchiveBinding.Invalidating ->
                    switchFrom(binding.previousKey, key)
                AccountBoundArchiveBinding.Unbound ->
                    if (store.bindIfUnbound(key)) {
                        AccountBoundArchiveActivation.Active(key, changed = true)
                    } else {
                        AccountBoundArchiveActivation.Unavailable
                    }
                AccountBoundArchiveBinding.Unavailable ->
                    AccountBoundArchiveActivation.Unavailable
            }
        }

    /**
     * Returns false when no binding could start invalidating. If settling fails, && skips the
     * clear, so the store stays invalidating for a later activate or detach to finish.
     */
    suspend fun detach(): Boolean = LIFECYCLE_MUTEX.withLock {
        val invalidating = store.beginInvalidation() ?: return@withLock false
        settleAndQuiesce(invalidating.previousKey) && store.clearAfterInvalidation()
    }

    /**
     * Not suspend and not under the mutex. A bound store whose key differs from expected is pushed
     * into invalidation, and the result is whether that succeeded. A matching bound key, an
     * invalidating store or an unbound store yields true; an unavailable store yields false.
     */
    fun fenceMismatch(expected: AccountBoundArchiveScopeKey): Boolean =
        when (val current = store.read()) {
            is AccountBoundArchiveBinding.Bound ->
                current.key == expected || store.beginInvalidation() != null
            is AccountBoundArchiveBinding.Invalidating -> true
            AccountBoundArchiveBinding.Unbound -> true
            AccountBoundArchiveBinding.Unavailable -> false
        }

    fun fenceCurrent(): Boolean = store.beginInvalidation() != null

    /**
     * The key recorded by the store wins over oldKey. For example, if the store is invalidating
     * from A and activate(A) is called, A is settled and rebound with changed = false.
     */
    private suspend fun switchFrom(
        oldKey: AccountBoundArchiveScopeKey?,
        key: AccountBoundArchiveScopeKey,
    ): AccountBoundArchiveActivation {
        val invalidating = store.beginInvalidation()
            ?: return AccountBoundArchiveActivation.Unavailable
        val previous = invalidating.previousKey ?: oldKey
        if (!settleAndQuiesce(previous)) return AccountBoundArchiveActivation.Unavailable
        return if (store.bindAfterInvalidation(key)) {
            AccountBoundArchiveActivation.Active(key, changed = previous != key)
        } else {
            AccountBoundArchiveActivation.Unavailable
        }
    }

    // Fails pending archive tasks of the given scope, collects the ones to cancel or to
    // wait for while committing, and hands both sets to the quiescer.
    private suspend fun settleAndQuiesce(key: AccountBoundArchiveScopeKey?): Boolean {
        // With no previous scope there are no tasks to settle, but the quiescer still runs so
        // in-flight work is stopped.
        if (key == null) return quiescer.stopAndAwait(emptySet(), emptySet())
        val repository = repositoryFor(key)
        // Any scan that did not complete aborts the whole switch, rather than settling against a
        // partial task list.
        val scan = repository.scan(true)
        if (scan !is RepositoryScanResult.Completed) return false
        val cancel = linkedSetOf<TransferTaskId>()
        val awaitCommit = linkedSetOf<TransferTaskId>()
        val driver = GameArchiveTaskStateDriver(repository)
        for (observed in scan.scan.records) {
            if (observed.kind !in ARCHIVE_TASK_KINDS) continue
            val active = observed.state as? dev.obnofen.core.backup.task.TransferTaskState.Active
            if (active?.stage == dev.obnofen.core.backup.task.TransferStage.COMMITTING) {
                awaitCommit += observed.taskId
                continue
            }
            if (observed.state !is dev.obnofen.core.backup.task.TransferTaskState.Queued &&
                observed.state !is dev.obnofen.core.backup.task.TransferTaskState.Active
            ) {
                cancel += observed.taskId
                continue
            }
            // Marks a queued or active task as retryably failed for missing authorization. When
            // the driver accepts this, the task only needs cancelling.
            if (driver.recordExecutionFailure(
                    taskId = observed.taskId,
                    code = TransferFailureCode.AUTHORIZATION_REQUIRED,
                    retryable = true,
                )
            ) {
                cancel += observed.taskId
                continue
            }
            // The failure was not recorded, so the task is re-read to see what it became
            // meanwhile. A missing task or one that changed kind aborts settling.
            val latest = (repository.read(observed.taskId) as? RepositoryRead.Found)?.value
                ?: return false
            if (latest.kind !in ARCHIVE_TASK_KINDS) return false
            val latestActive = latest.state as? dev.obnofen.core.backup.task.TransferTaskState.Active
            if (latestActive?.stage == dev.obnofen.core.backup.task.TransferStage.COMMITTING) {
                awaitCommit += latest.taskId
            } else if (latest.state is dev.obnofen.core.backup.task.TransferTaskState.Queued ||
                latest.state is dev.obnofen.core.backup.task.TransferTaskState.Active
            ) {
                // A task that is still queued or running after a rejected failure record cannot be
                // settled, so the switch is refused.
                return false
            } else {
                cancel += observed.taskId
            }
        }
        return quiescer.stopAndAwait(cancel, awaitCommit)
    }

    private companion object {
        /**
         * Shared by every instance in the process, so activations and detaches for all scopes run
         * one at a time.
         */
        val LIFECYCLE_MUTEX: Mutex = Mutex()
        val ARCHIVE_TASK_KINDS = setOf(
            TransferTaskKind.GAME_ARCHIVE_UPLOAD,
            TransferTaskKind.GAME_ARCHIVE_RESTORE,
        )
    }
}
