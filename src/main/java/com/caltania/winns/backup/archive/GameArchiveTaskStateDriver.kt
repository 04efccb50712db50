/*
 * Moves archive transfer tasks through their stored lifecycle. Every state change is computed in
 * memory by TransferTask.apply and then written with a revision check, so each step either becomes
 * the new stored record or is dropped. ensurePersistedTask reads or creates the task and checks
 * its identity. prepareForExecution then starts the task and advances it past precheck and
 * snapshotting. The record methods add checkpoints, commit or failure while a job runs. Most
 * methods reread the task on entry and report a lost race or storage problem as false or
 * StorageUnavailable.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.model.GameId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.RepositoryWrite
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.TransferCheckpoint
import dev.obnofen.core.backup.task.TransferCommand
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.core.backup.task.TransferStage
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.backup.task.TransferTransition
import dev.obnofen.core.backup.task.TransferWaitReason

/**
 * True only when every identity field matches the stored task, including creation time; state,
 * revision and checkpoint are not compared, so a task that has progressed still matches its
 * request.
 */
private fun TransferTask.matches(
    expectedKind: TransferTaskKind,
    gameId: GameId,
    expectedIdempotencyKey: String,
    requestSha256: Sha256Digest,
    effectivePolicySha256: Sha256Digest,
    expectedCreatedAtEpochMillis: Long,
): Boolean =
    kind == expectedKind &&
        this.gameId == gameId &&
        idempotencyKey == expectedIdempotencyKey &&
        this.requestSha256 == requestSha256 &&
        this.effectivePolicySha256 == effectivePolicySha256 &&
        createdAtEpochMillis == expectedCreatedAtEpochMillis

/**
 * clockMillis supplies the time of each stored step; storeTransition clamps it so it never
 * precedes the task's last update.
 */
class GameArchiveTaskStateDriver(
    private val repository: TransferTaskRepository,
    private val clockMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * Returns Ready only for a task that exists or was just created, matches the request and can
     * still run. Succeeded maps to AlreadySucceeded, while Cancelled and non-retryable failures
     * map to NotRunnable. Every other state, Paused and Waiting included, maps to Ready.
     */
    suspend fun ensurePersistedTask(
        taskId: TransferTaskId,
        kind: TransferTaskKind,
        gameId: GameId,
        idempotencyKey: String,
        requestSha256: Sha256Digest,
        effectivePolicySha256: Sha256Digest,
        createdAtEpochMillis: Long,
    ): ArchiveTaskPreparation {
        // Quarantined or Unavailable reads fall to the last branch and end as StorageUnavailable.
        val existing = repository.read(taskId)
        val task =
            when (existing) {
                is RepositoryRead.Found -> existing.value
                // The queued task is written with RecordExpectation.Absent, so two callers
                // creating the same id cannot both write. The one that loses sees Conflict and
                // rereads the winner's record, which the identity check then judges.
                RepositoryRead.Missing ->
                    when (
                        val stored =
                            repository.store(
                                TransferTask.queued(
                                    taskId = taskId,
                                    kind = kind,
                                    gameId = gameId,
                                    idempotencyKey = idempotencyKey,
                                    requestSha256 = requestSha256,
                                    effectivePolicySha256 = effectivePolicySha256,
                                    nowEpochMillis = createdAtEpochMillis,
                                ),
                                RecordExpectation.Absent,
                            )
                    ) {
                        is RepositoryWrite.Stored -> stored.value
                        is RepositoryWrite.Conflict ->
                            (repository.read(taskId) as? RepositoryRead.Found)
                                ?.value
                                ?: return ArchiveTaskPreparation.StorageUnavailable
                        else -> return ArchiveTaskPreparation.StorageUnavailable
                    }
                else -> return ArchiveTaskPreparation.StorageUnavailable
            }
        val identityUnchanged =
            task.matches(kind, gameId, idempotencyKey, requestSha256, effectivePolicySha256, createdAtEpochMillis)
        // A request that reuses this task id with different identity fields is refused rather than
        // attached to the stored task.
        if (!identityUnchanged) return ArchiveTaskPreparation.IdentityMismatch
        return when (val state = task.state) {
            is TransferTaskState.Succeeded -> ArchiveTaskPreparation.AlreadySucceeded
            is TransferTaskState.Cancelled -> ArchiveTaskPreparation.NotRunnable
            is TransferTaskState.FailedActionRequired ->
                if (state.retryable) ArchiveTaskPreparation.Ready(task) else ArchiveTaskPreparation.NotRunnable
            else -> ArchiveTaskPreparation.Ready(task)
        }
    }

    /**
     * Brings a Ready task to where data transfer can begin. A queued task is started, then an
     * active task in PRECHECK or SNAPSHOTTING is advanced one stored step at a time. Paused,
     * Waiting and retryable failed tasks, which ensurePersistedTask counts as Ready, become
     * NotRunnable here.
     */
    suspend fun prepareForExecution(
        taskId: TransferTaskId,
        kind: TransferTaskKind,
        gameId: GameId,
        idempotencyKey: String,
        requestSha256: Sha256Digest,
        effectivePolicySha256: Sha256Digest,
        createdAtEpochMillis: Long,
    ): ArchiveTaskPreparation {
        val preparation =
            ensurePersistedTask(
                taskId = taskId,
                kind = kind,
                gameId = gameId,
                idempotencyKey = idempotencyKey,
                requestSha256 = requestSha256,
                effectivePolicySha256 = effectivePolicySha256,
                createdAtEpochMillis = createdAtEpochMillis,
            )
        if (preparation !is ArchiveTaskPreparation.Ready) return preparation
        var task = preparation.task
        when (task.state) {
            TransferTaskState.Queued -> {
                task = transition(task, TransferCommand.Start) ?: return ArchiveTaskPreparation.StorageUnavailable
            }
            is TransferTaskState.Paused,
            is TransferTaskState.Waiting,
            is TransferTaskState.FailedActionRequired,
            ->
                return ArchiveTaskPreparation.NotRunnable
            is TransferTaskState.Active -> Unit
            TransferTaskState.Succeeded -> return ArchiveTaskPreparation.AlreadySucceeded
            is TransferTaskState.Cancelled -> return ArchiveTaskPreparation.NotRunnable
        }
        // Example: a task in PRECHECK is advanced and stored, and if apply moved it to
        // SNAPSHOTTING it is advanced again. The loop stops at the first stage outside those two,
        // or when the task is no longer Active.
        while (true) {
            val stage = (task.state as? TransferTaskState.Active)?.stage ?: break
            if (stage !in setOf(TransferStage.PRECHECK, TransferStage.SNAPSHOTTING)) break
            // Each advance is its own revision-checked write; if one fails, the task keeps the
            // stage last stored and StorageUnavailable is returned.
            task = transition(task, TransferCommand.Advance) ?: return ArchiveTaskPreparation.StorageUnavailable
        }
        return ArchiveTaskPreparation.Ready(task)
    }

    /**
     * Stores a checkpoint whose counts never shrink, since each is the larger of the stored and
     * reported value. Returns false when the task is missing or not active, the generation would
     * overflow, or the write fails.
     */
    suspend fun recordProgress(
        taskId: TransferTaskId,
        confirmedBytes: Long,
        confirmedObjects: Long,
        contentDigest: Sha256Digest = Sha256Digest.EMPTY_CONTENT,
    ): Boolean {
        // Negative counts throw IllegalArgumentException instead of returning false.
        require(confirmedBytes >= 0L && confirmedObjects >= 0L)
        val task = (repository.read(taskId) as? RepositoryRead.Found)?.value ?: return false
        if (task.state !is TransferTaskState.Active) return false
        // Example: stored 500 bytes and 3 objects with a report of 400 and 4 writes 500 and 4,
        // while a report of 400 and 3 writes nothing and returns true.
        if (
            task.checkpoint.confirmedBytes >= confirmedBytes &&
            task.checkpoint.confirmedObjects >= confirmedObjects
        ) {
            return true
        }
        // Math.addExact throws at Long.MAX_VALUE, which becomes false instead of a wrapped
        // negative generation.
        val generation = runCatching { Math.addExact(task.checkpoint.generation, 1L) }.getOrElse { return false }
        val checkpoint =
            TransferCheckpoint(
                generation = generation,
                confirmedBytes = maxOf(task.checkpoint.confirmedBytes, confirmedBytes),
                confirmedObjects = maxOf(task.checkpoint.confirmedObjects, confirmedObjects),
                checkpointSha256 = contentDigest,
            )
        return transition(task, TransferCommand.RecordCheckpoint(checkpoint)) != null
    }

    /**
     * Stores the final checkpoint, then advances the task one write at a time until it leaves
     * COMMITTING, returning true only if it ends Succeeded. A task that has already succeeded
     * returns true at once, so repeating the call gives true again.
     */
    suspend fun recordSucceeded(
        taskId: TransferTaskId,
        confirmedBytes: Long,
        confirmedObjects: Long,
        contentDigest: Sha256Digest,
    ): Boolean {
        require(confirmedBytes >= 0L && confirmedObjects >= 0L)
        val task = (repository.read(taskId) as? RepositoryRead.Found)?.value ?: return false
        if (task.state is TransferTaskState.Succeeded) return true
        if (task.state !is TransferTaskState.Active) return false
        val generation = runCatching { Math.addExact(task.checkpoint.generation, 1L) }.getOrElse { return false }
        val checkpoint =
            TransferCheckpoint(
                generation = generation,
                confirmedBytes =
                    maxOf(
                        task.checkpoint.confirmedBytes,
                        confirmedBytes,
                    ),
                confirmedObjects = maxOf(task.checkpoint.confirmedObjects, confirmedObjects),
                checkpointSha256 = contentDigest,
            )
        var current =
            transition(task, TransferCommand.RecordCheckpoint(checkpoint)) ?: return false
        // Advance stage by stage until the committing stage has been left.
        while (true) {
            // The stage is read before advancing, so the loop stops right after the advance made
            // from COMMITTING. A state that stops being Active first, or any failed write, returns
            // false and leaves the task at its last stored stage.
            val stage = (current.state as? TransferTaskState.Active)?.stage ?: return false
            current = transition(current, TransferCommand.Advance) ?: return false
            if (stage == TransferStage.COMMITTING) break
        }
        return current.state is TransferTaskState.Succeeded
    }

    /**
     * Advances an active task from TRANSFERRING or VERIFYING until it is in COMMITTING, with one
     * write per step. PRECHECK, SNAPSHOTTING, a task that is not active or a failed write returns
     * false.
     */
    suspend fun enterCommitting(taskId: TransferTaskId): Boolean {
        var task = (repository.read(taskId) as? RepositoryRead.Found)?.value ?: return false
        while (true) {
            val stage = (task.state as? TransferTaskState.Active)?.stage ?: return false
            when (stage) {
                TransferStage.COMMITTING -> return true
                TransferStage.PRECHECK, TransferStage.SNAPSHOTTING -> return false
                TransferStage.TRANSFERRING, TransferStage.VERIFYING -> {
                    task = transition(task, TransferCommand.Advance) ?: return false
                }
            }
        }
    }

    /**
     * Moves an active task into a failure, or for authorization codes into a wait, with one write
     * and no retry. A task already in FailedActionRequired returns true without writing.
     */
    suspend fun recordFailure(
        taskId: TransferTaskId,
        code: TransferFailureCode,
        retryable: Boolean,
    ): Boolean {
        val task = (repository.read(taskId) as? RepositoryRead.Found)?.value ?: return false
        if (task.state is TransferTaskState.FailedActionRequired) return true
        if (task.state !is TransferTaskState.Active) return false
        return transition(task, interruptionCommand(code, retryable)) != null
    }

    // Records the interruption with up to four compare-and-set attempts; a queued
    // task is started first, and a revision conflict rereads the task and tries again.
    suspend fun recordExecutionFailure(
        taskId: TransferTaskId,
        code: TransferFailureCode,
        retryable: Boolean,
    ): Boolean {
        // Each pass rereads the task, so a conflict is retried against the latest revision; four
        // conflicting passes end in false.
        repeat(4) {
            val task = (repository.read(taskId) as? RepositoryRead.Found)?.value ?: return false
            if (task.kind !in ARCHIVE_TASK_KINDS) return false
            val active =
                when (task.state) {
                    // A queued task is first started by its own write; if the next write
                    // conflicts, the following pass finds it already Active.
                    TransferTaskState.Queued ->
                        when (val started = storeTransition(task, TransferCommand.Start)) {
                            is TransitionStoreResult.Stored -> started.task
                            // return@repeat ends only this pass and moves on to the next attempt.
                            TransitionStoreResult.Conflict -> return@repeat
                            TransitionStoreResult.Rejected,
                            TransitionStoreResult.Unavailable,
                            -> return false
                        }
                    is TransferTaskState.Active -> task
                    else -> return false
                }
            when (storeTransition(active, interruptionCommand(code, retryable))) {
                is TransitionStoreResult.Stored -> return true
                // The next pass rereads the task; if another writer has already failed it or made
                // it wait, that pass returns false.
                TransitionStoreResult.Conflict -> Unit
                TransitionStoreResult.Rejected,
                TransitionStoreResult.Unavailable,
                -> return false
            }
        }
        return false
    }

    /**
     * Example: AUTHORIZATION_REQUIRED with retryable false still becomes Wait(AUTHORIZATION), so
     * retryable only matters for other codes.
     */
    private fun interruptionCommand(
        code: TransferFailureCode,
        retryable: Boolean,
    ): TransferCommand =
        when (code) {
            // Authorization problems put the task into a wait instead of failing it.
            TransferFailureCode.AUTHORIZATION_REQUIRED,
            TransferFailureCode.OWNERSHIP_UNCONFIRMED,
            -> TransferCommand.Wait(TransferWaitReason.AUTHORIZATION)
            else -> TransferCommand.Fail(code = code, retryable = retryable)
        }

    /**
     * A command that apply refuses maps to Rejected without any write.
     */
    private suspend fun storeTransition(
        task: TransferTask,
        command: TransferCommand,
    ): TransitionStoreResult {
        // Example: a clock reading of 1000 with a task updated at 1500 gives 1500, so updatedAt
        // never moves backwards.
        val updatedAt = maxOf(clockMillis(), task.updatedAtEpochMillis)
        val transition = task.apply(command, updatedAt)
        val accepted =
            transition as? TransferTransition.Accepted
                ?: return TransitionStoreResult.Rejected

        return when (val stored = repository.store(accepted.task, RecordExpectation.Revision(task.revision))) {
            is RepositoryWrite.Stored -> TransitionStoreResult.Stored(stored.value)
            is RepositoryWrite.Conflict -> TransitionStoreResult.Conflict
            is RepositoryWrite.Rejected -> TransitionStoreResult.Rejected
            is RepositoryWrite.Unavailable -> TransitionStoreResult.Unavailable
        }
    }

    /**
     * Every outcome other than Stored collapses to null, for callers that do not retry conflicts.
     */
    private suspend fun transition(
        task: TransferTask,
        command: TransferCommand,
    ): TransferTask? = (storeTransition(task, command) as? TransitionStoreResult.Stored)?.task

    /**
     * Conflict stays apart from the other failures so recordExecutionFailure can retry it.
     */
    private sealed interface TransitionStoreResult {
        data class Stored(val task: TransferTask) : TransitionStoreResult

        data object Conflict : TransitionStoreResult

        data object Rejected : TransitionStoreResult

        data object Unavailable : TransitionStoreResult
    }

    private companion object {
        val ARCHIVE_TASK_KINDS =
            setOf(TransferTaskKind.GAME_ARCHIVE_UPLOAD, TransferTaskKind.GAME_ARCHIVE_RESTORE)
    }
}
