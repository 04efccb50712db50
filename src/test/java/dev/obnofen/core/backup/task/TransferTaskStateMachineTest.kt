/*
 * Drives the transfer task state machine through sequences of commands and checks the resulting
 * states, revisions, attempts and rejection reasons. queued builds a fresh task whose clock is
 * 1000, and the accept extension applies a command and fails the test unless it is accepted.
 * Chains of accept therefore read as a path that must succeed, while direct apply calls check the
 * rejection expected at one point. The tests cover the full stage run with a wait, protection of
 * the commit stage, retry rules, and checkpoint ordering.
 */
package dev.obnofen.core.backup.task

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.model.GameId
import org.junit.Assert.assertEquals
import org.junit.Test

class TransferTaskStateMachineTest {
    /**
     * Ids, key and digests are fixed and the clock starts at 1000; only the kind varies between
     * tasks built here.
     */
    private fun queued(kind: TransferTaskKind = TransferTaskKind.GAME_ARCHIVE_UPLOAD) = TransferTask.queued(
        taskId = TransferTaskId("task-0001"),
        kind = kind,
        gameId = GameId("game-0001"),
        idempotencyKey = "idempotency-0001",
        requestSha256 = Sha256Digest.ofBytes("request".toByteArray()),
        effectivePolicySha256 = Sha256Digest.ofBytes("policy".toByteArray()),
        nowEpochMillis = 1_000L,
    )

    /**
     * now defaults to the task's last update time, so a chain of accepts never moves the clock;
     * the failure message names the command and the rejection.
     */
    private fun TransferTask.accept(command: TransferCommand, now: Long = updatedAtEpochMillis): TransferTask {
        val transition = apply(command, now)
        check(transition is TransferTransition.Accepted) { "$command was rejected: $transition" }
        return transition.task
    }

    private fun rejected(reason: TransferRejectionReason) = TransferTransition.Rejected(reason)

    @Test
    fun uploadRunsThroughEveryStageWaitsAndResumesThenEnds() {
        // Start moves from queued to PRECHECK, and two Advances then reach TRANSFERRING, where the
        // wait also records the stage it will resume.
        var task = queued().accept(TransferCommand.Start, 2_000L)
        assertEquals(TransferTaskState.Active(TransferStage.PRECHECK), task.state)
        task = task.accept(TransferCommand.Advance).accept(TransferCommand.Advance)
        task = task.accept(TransferCommand.Wait(TransferWaitReason.NETWORK))
        assertEquals(TransferTaskState.Waiting(TransferWaitReason.NETWORK, TransferStage.TRANSFERRING), task.state)
        task = task.accept(TransferCommand.Resume)
        assertEquals(TransferTaskState.Active(TransferStage.TRANSFERRING), task.state)
        // After the resume in TRANSFERRING, the second Advance reaches COMMITTING and the third
        // ends in Succeeded.
        repeat(3) { task = task.accept(TransferCommand.Advance) }

        assertEquals(TransferTaskState.Succeeded, task.state)
        // One revision per accepted command, and the clock of the last one.
        assertEquals(8L, task.revision)
        // Every command after Start used the default clock, so the time stays at 2000.
        assertEquals(2_000L, task.updatedAtEpochMillis)
        // Once Succeeded, Retry is rejected as terminal, even with a later clock.
        assertEquals(rejected(TransferRejectionReason.TERMINAL_STATE), task.apply(TransferCommand.Retry, 3_000L))
        // 999 is earlier than the creation time of 1000, so an otherwise valid Start is rejected
        // for its timestamp.
        assertEquals(rejected(TransferRejectionReason.INVALID_TIMESTAMP), queued().apply(TransferCommand.Start, 999L))
        // Advance needs a started task; the equal time of 1000 is not reported as a timestamp
        // fault, so an unchanged clock is allowed.
        assertEquals(rejected(TransferRejectionReason.INVALID_TRANSITION), queued().apply(TransferCommand.Advance, 1_000L))
    }

    @Test
    fun commitCannotBePausedOrCancelledExceptAFailedNonRetryableRestore() {
        // Start plus four Advances passes PRECHECK, then TRANSFERRING, and stops at COMMITTING.
        fun committing(kind: TransferTaskKind): TransferTask {
            var task = queued(kind).accept(TransferCommand.Start)
            repeat(4) { task = task.accept(TransferCommand.Advance) }
            return task
        }
        val upload = committing(TransferTaskKind.GAME_ARCHIVE_UPLOAD)
        assertEquals(TransferTaskState.Active(TransferStage.COMMITTING), upload.state)
        // While committing, both Pause and Cancel are rejected with the commit reason.
        assertEquals(rejected(TransferRejectionReason.COMMIT_IN_PROGRESS), upload.apply(TransferCommand.Pause, 1_000L))
        val cancel = TransferCommand.Cancel(CancelDisposition.KEEP_PROGRESS)
        assertEquals(rejected(TransferRejectionReason.COMMIT_IN_PROGRESS), upload.apply(cancel, 1_000L))
        // For an upload, even a non-retryable failure during commit leaves Cancel blocked.
        val failedUpload = upload.accept(TransferCommand.Fail(TransferFailureCode.INTEGRITY_FAILED, retryable = false))
        assertEquals(rejected(TransferRejectionReason.COMMIT_IN_PROGRESS), failedUpload.apply(cancel, 1_000L))

        // The same failure in a restore makes Cancel accepted, and the disposition that was asked
        // for is kept.
        val failedRestore = committing(TransferTaskKind.GAME_ARCHIVE_RESTORE)
            .accept(TransferCommand.Fail(TransferFailureCode.INTEGRITY_FAILED, retryable = false))
        assertEquals(TransferTaskState.Cancelled(CancelDisposition.KEEP_PROGRESS), failedRestore.accept(cancel).state)
    }

    @Test
    fun retryNeedsARetryableFailureAndCountsTheAttempt() {
        // Start plus two Advances leaves the task in TRANSFERRING.
        val transferring = queued().accept(TransferCommand.Start).accept(TransferCommand.Advance).accept(TransferCommand.Advance)
        val failed = transferring.accept(TransferCommand.Fail(TransferFailureCode.IO, retryable = true))
        // The failed state keeps the code, the retryable flag and the stage where it failed, so
        // Retry can return to that stage and raise attempt from 0 to 1.
        assertEquals(TransferTaskState.FailedActionRequired(TransferFailureCode.IO, true, TransferStage.TRANSFERRING), failed.state)
        val retried = failed.accept(TransferCommand.Retry)
        assertEquals(TransferTaskState.Active(TransferStage.TRANSFERRING), retried.state)
        assertEquals(1, retried.attempt)

        val final = transferring.accept(TransferCommand.Fail(TransferFailureCode.SOURCE_CHANGED, retryable = false))
        // Without the retryable flag, Retry is refused for that reason instead of as an invalid
        // transition.
        assertEquals(rejected(TransferRejectionReason.FAILURE_NOT_RETRYABLE), final.apply(TransferCommand.Retry, 1_000L))
        // A code that never allows retry cannot be recorded as retryable.
        assertEquals(
            rejected(TransferRejectionReason.INVALID_TRANSITION),
            transferring.apply(TransferCommand.Fail(TransferFailureCode.SOURCE_CHANGED, retryable = true), 1_000L),
        )
    }

    @Test
    fun checkpointsOnlyMoveForwardWhileTheTaskRuns() {
        val sha = Sha256Digest.ofBytes("checkpoint".toByteArray())
        // First checkpoint: generation 1, 100 confirmed bytes, 1 confirmed object.
        val first = TransferCheckpoint(generation = 1, confirmedBytes = 100, confirmedObjects = 1, checkpointSha256 = sha)
        // A queued task has not started, so it cannot take a checkpoint.
        assertEquals(
            rejected(TransferRejectionReason.INVALID_TRANSITION),
            queued().apply(TransferCommand.RecordCheckpoint(first), 1_000L),
        )
        // A paused task still accepts checkpoints, and recording one leaves its state as it was.
        val paused = queued().accept(TransferCommand.Start).accept(TransferCommand.Pause)
        val recorded = paused.accept(TransferCommand.RecordCheckpoint(first))
        assertEquals(first, recorded.checkpoint)
        assertEquals(paused.state, recorded.state)

        // Repeating generation 1, and a generation 2 that confirms 99 bytes against the recorded
        // 100, are both rejected, so a newer generation may not confirm less.
        for (stale in listOf(first, TransferCheckpoint(generation = 2, confirmedBytes = 99, confirmedObjects = 1))) {
            assertEquals(
                rejected(TransferRejectionReason.CHECKPOINT_NOT_MONOTONIC),
                recorded.apply(TransferCommand.RecordCheckpoint(stale), 1_000L),
            )
        }
    }
}
