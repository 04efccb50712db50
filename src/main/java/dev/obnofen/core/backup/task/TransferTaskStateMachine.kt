/*
 * Validates one command against an immutable transfer task and returns either an updated copy or a
 * rejection reason. apply first checks timestamp order, terminal states and attempt overflow. It
 * then sends the command to a helper that returns a partial Next holding only the fields that
 * change. A null Next is mapped to the most specific rejection reason. An accepted change bumps
 * revision and stamps the new time. Active work moves from PRECHECK through COMMITTING to
 * Succeeded, and the commit stage resists pausing and most cancellation.
 */
package dev.obnofen.core.backup.task

import dev.obnofen.core.backup.task.TransferCommand.Advance
import dev.obnofen.core.backup.task.TransferCommand.Cancel
import dev.obnofen.core.backup.task.TransferCommand.Fail
import dev.obnofen.core.backup.task.TransferCommand.Pause
import dev.obnofen.core.backup.task.TransferCommand.RecordCheckpoint
import dev.obnofen.core.backup.task.TransferCommand.Resume
import dev.obnofen.core.backup.task.TransferCommand.Retry
import dev.obnofen.core.backup.task.TransferCommand.Start
import dev.obnofen.core.backup.task.TransferCommand.Wait
import dev.obnofen.core.backup.task.TransferTaskState.Active
import dev.obnofen.core.backup.task.TransferTaskState.Cancelled
import dev.obnofen.core.backup.task.TransferTaskState.FailedActionRequired
import dev.obnofen.core.backup.task.TransferTaskState.Paused
import dev.obnofen.core.backup.task.TransferTaskState.Queued
import dev.obnofen.core.backup.task.TransferTaskState.Succeeded
import dev.obnofen.core.backup.task.TransferTaskState.Waiting
import dev.obnofen.core.backup.task.TransferTransition.Accepted
import dev.obnofen.core.backup.task.TransferTransition.Rejected

object TransferTaskStateMachine {
    fun apply(
        task: TransferTask,
        command: TransferCommand,
        nowEpochMillis: Long,
    ): TransferTransition {
        // Equal timestamps pass, so two commands in the same millisecond can both be accepted.
        if (nowEpochMillis < task.updatedAtEpochMillis) {
            return Rejected(TransferRejectionReason.INVALID_TIMESTAMP)
        }
        if (task.state is Succeeded || task.state is Cancelled) {
            return Rejected(TransferRejectionReason.TERMINAL_STATE)
        }
        // Checked here so this case gets its own reason; otherwise retry() would return null and
        // it would fall through to INVALID_TRANSITION.
        if (
            command == Retry &&
            task.state is FailedActionRequired &&
            task.state.retryable &&
            task.attempt == Int.MAX_VALUE
        ) {
            return Rejected(TransferRejectionReason.ATTEMPT_OVERFLOW)
        }
        // Each branch returns a Next with only the changed fields, or null when the command does
        // not fit the current state.
        val next = when (command) {
            Start -> if (task.state == Queued) Next(Active(TransferStage.PRECHECK)) else null
            Advance -> advance(task.state)
            is Wait -> (task.state as? Active)?.let { Next(Waiting(command.reason, it.stage)) }
            // Pausing during COMMITTING yields null, which the mapping below reports as
            // COMMIT_IN_PROGRESS.
            Pause -> (task.state as? Active)
                ?.takeIf { it.stage != TransferStage.COMMITTING }
                ?.let { Next(Paused(it.stage)) }
            Resume -> when (val state = task.state) {
                is Waiting -> Next(Active(state.resumeStage))
                is Paused -> Next(Active(state.resumeStage))
                else -> null
            }
            is Fail -> failure(task.state, command)
            Retry -> retry(task.state, task.attempt)
            is Cancel -> cancel(task, command.disposition)
            is RecordCheckpoint -> checkpoint(task, command.checkpoint)
        } ?: return Rejected(
            if ((command is Cancel && task.blocksCancellation()) ||
                (command == Pause && task.state.isCommitInProgress())
            ) {
                // Reasons are tried in order and the first match wins.
                TransferRejectionReason.COMMIT_IN_PROGRESS
            } else if (command == Retry && (task.state as? FailedActionRequired)?.retryable == false) {
                TransferRejectionReason.FAILURE_NOT_RETRYABLE
            } else if (
                command is RecordCheckpoint &&
                (task.state is Active || task.state is Waiting || task.state is Paused)
            ) {
                // Checkpoint commands in these states fail only by not moving forward, because
                // checkpoint() accepts them otherwise.
                TransferRejectionReason.CHECKPOINT_NOT_MONOTONIC
            } else {
                // Also covers a Fail command marked retryable whose code does not allow retry.
                TransferRejectionReason.INVALID_TRANSITION
            },
        )
        // Fields left null in Next keep the task's current values; revision grows by one per
        // accepted command, and overflow is rejected rather than wrapping.
        return try {
            Accepted(
                task.copy(
                    state = next.state ?: task.state,
                    checkpoint = next.checkpoint ?: task.checkpoint,
                    attempt = next.attempt ?: task.attempt,
                    revision = Math.addExact(task.revision, 1),
                    updatedAtEpochMillis = nowEpochMillis,
                ),
            )
        } catch (_: ArithmeticException) {
            Rejected(TransferRejectionReason.REVISION_OVERFLOW)
        }
    }

    /**
     * Advance from COMMITTING completes the task; any non-active state is rejected.
     */
    private fun advance(state: TransferTaskState): Next? {
        if (state !is Active) return null
        return when (state.stage) {
            TransferStage.PRECHECK -> Next(Active(TransferStage.SNAPSHOTTING))
            TransferStage.SNAPSHOTTING -> Next(Active(TransferStage.TRANSFERRING))
            TransferStage.TRANSFERRING -> Next(Active(TransferStage.VERIFYING))
            TransferStage.VERIFYING -> Next(Active(TransferStage.COMMITTING))
            TransferStage.COMMITTING -> Next(Succeeded)
        }
    }

    private fun failure(state: TransferTaskState, command: Fail): Next? {
        // Such a command is rejected, not downgraded to non-retryable.
        if (command.retryable && !command.code.retryMayBeAllowed) return null
        // The stage to resume on retry comes from the failing state; failing from Queued or from
        // an earlier failure is rejected.
        val resumeStage = when (state) {
            is Active -> state.stage
            is Waiting -> state.resumeStage
            is Paused -> state.resumeStage
            else -> return null
        }
        return Next(FailedActionRequired(command.code, command.retryable, resumeStage))
    }

    /**
     * Returns to the stored resume stage and counts one more attempt; for example, attempt 2
     * becomes 3.
     */
    private fun retry(state: TransferTaskState, currentAttempt: Int): Next? {
        if (state !is FailedActionRequired) return null
        if (!state.retryable) return null
        val nextAttempt = try {
            Math.addExact(currentAttempt, 1)
        } catch (_: ArithmeticException) {
            return null
        }
        return Next(Active(state.resumeStage), attempt = nextAttempt)
    }

    private fun cancel(
        task: TransferTask,
        disposition: CancelDisposition,
    ): Next? {
        // Commit protection is checked before the state, so a blocked task yields null and apply
        // reports COMMIT_IN_PROGRESS.
        if (task.blocksCancellation()) return null
        return when (task.state) {
            Queued,
            is Active,
            is Waiting,
            is Paused,
            is FailedActionRequired,
            -> Next(Cancelled(disposition))
            is Cancelled,
            Succeeded,
            -> null
        }
    }

    private fun checkpoint(
        task: TransferTask,
        proposed: TransferCheckpoint,
    ): Next? {
        if (
            task.state !is Active &&
            task.state !is Waiting &&
            task.state !is Paused
        ) return null
        // Needs a strictly higher generation and counts that do not shrink. For example,
        // generation 4 with 100 bytes accepts generation 5 with 100 bytes, but rejects generation
        // 4 or 99 bytes.
        val current = task.checkpoint
        if (
            proposed.generation <= current.generation ||
            proposed.confirmedBytes < current.confirmedBytes ||
            proposed.confirmedObjects < current.confirmedObjects
        ) return null
        return Next(checkpoint = proposed)
    }

    /**
     * Stage the task is in or will resume at; null when no stage applies.
     */
    private fun TransferTaskState.activeStage(): TransferStage? = when (this) {
        is Active -> stage
        is Waiting -> resumeStage
        is Paused -> resumeStage
        is FailedActionRequired -> resumeStage
        is Cancelled, Queued, Succeeded -> null
    }

    /**
     * True for waiting, paused or failed states tied to COMMITTING, not only an active commit.
     */
    private fun TransferTaskState.isCommitInProgress(): Boolean =
        activeStage() == TransferStage.COMMITTING

    // A failed commit may only be cancelled for a non-retryable game archive restore.
    private fun TransferTask.blocksCancellation(): Boolean =
        state.isCommitInProgress() &&
            (
                state !is FailedActionRequired ||
                    kind != TransferTaskKind.GAME_ARCHIVE_RESTORE || state.retryable
                )

    /**
     * Partial update in which null leaves that task field unchanged, so a checkpoint-only change
     * keeps state and attempt.
     */
    private data class Next(
        val state: TransferTaskState? = null,
        val checkpoint: TransferCheckpoint? = null,
        val attempt: Int? = null,
    )
}
