/*
 * Converts TransferTask records to and from a flat binary payload, writing and reading fields in
 * one fixed order. encode writes through BinaryWriter helpers inside binaryPayload, and decode
 * reads the same sequence back inside decodePayload, so the two must change together. The task
 * state is written as an int tag followed by that variant's own fields, handled by the two private
 * state extensions.
 */
package dev.obnofen.data.backup

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.task.TransferCheckpoint
import dev.obnofen.core.backup.task.TransferStage
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.model.GameId

object TransferTaskCodec : BinaryRecordCodec<TransferTask> {
    override val typeId = "transfer-task"

    override fun recordKey(value: TransferTask): String = value.taskId.value

    /**
     * Fields carry no names in the payload, so decode depends only on position: this order is the
     * format.
     */
    override fun encode(value: TransferTask): ByteArray = binaryPayload {
        int(value.schemaVersion)
        text(value.taskId.value)
        enum(value.kind)
        text(value.gameId.value)
        text(value.idempotencyKey)
        text(value.requestSha256.value)
        text(value.effectivePolicySha256.value)
        state(value.state)
        long(value.checkpoint.generation)
        long(value.checkpoint.confirmedBytes)
        long(value.checkpoint.confirmedObjects)
        // A missing checkpoint digest is written through nullableText so that decode can restore
        // it as null rather than as a parsed digest.
        nullableText(value.checkpoint.checkpointSha256?.value)
        int(value.attempt)
        long(value.revision)
        long(value.createdAtEpochMillis)
        long(value.updatedAtEpochMillis)
    }

    override fun revision(value: TransferTask): Long = value.revision

    @Throws(RecordDecodeException::class)
    override fun decode(bytes: ByteArray): TransferTask = decodePayload(bytes) {
        val schemaVersion = int()
        val taskId = TransferTaskId(text())
        val kind = enum<TransferTaskKind>()
        val gameId = GameId(text())
        val idempotencyKey = text()
        val requestSha256 = Sha256Digest.parse(text())
        val effectivePolicySha256 = Sha256Digest.parse(text())
        // The state takes a variable number of fields, so every read after it depends on state()
        // consuming exactly what state(value) wrote.
        val state = state()
        val checkpoint = TransferCheckpoint(
            generation = long(),
            confirmedBytes = long(),
            confirmedObjects = long(),
            checkpointSha256 = nullableText()?.let(Sha256Digest::parse)
        )
        // Kotlin evaluates arguments in the order they appear at the call site, so attempt,
        // revision and the two timestamps are read in encode order.
        TransferTask(
            schemaVersion = schemaVersion,
            taskId = taskId,
            kind = kind,
            gameId = gameId,
            idempotencyKey = idempotencyKey,
            requestSha256 = requestSha256,
            effectivePolicySha256 = effectivePolicySha256,
            state = state,
            checkpoint = checkpoint,
            attempt = int(),
            revision = long(),
            createdAtEpochMillis = long(),
            updatedAtEpochMillis = long()
        )
    }

    /**
     * The tags 0 to 6 are stored in records, so renumbering them would change how existing data
     * decodes. For example, Paused is written as int 3 followed by its resumeStage.
     */
    private fun BinaryWriter.state(value: TransferTaskState) {
        when (value) {
            TransferTaskState.Queued -> int(0)
            is TransferTaskState.Active -> {
                int(1)
                enum(value.stage)
            }
            is TransferTaskState.Waiting -> {
                int(2)
                enum(value.reason)
                enum(value.resumeStage)
            }
            is TransferTaskState.Paused -> {
                int(3)
                enum(value.resumeStage)
            }
            is TransferTaskState.FailedActionRequired -> {
                int(4)
                enum(value.code)
                bool(value.retryable)
                enum(value.resumeStage)
            }
            is TransferTaskState.Cancelled -> {
                int(5)
                enum(value.disposition)
            }
            TransferTaskState.Succeeded -> int(6)
        }
    }

    private fun BinaryReader.state(): TransferTaskState = when (int()) {
        0 -> TransferTaskState.Queued
        1 -> TransferTaskState.Active(enum<TransferStage>())
        // The enum types come from the constructor parameters, and they are read as reason and
        // then resumeStage to match the write order.
        2 -> TransferTaskState.Waiting(enum(), enum())
        3 -> TransferTaskState.Paused(enum())
        // The reads follow the write order: code, then retryable, then resumeStage.
        4 -> TransferTaskState.FailedActionRequired(enum(), bool(), enum())
        5 -> TransferTaskState.Cancelled(enum())
        6 -> TransferTaskState.Succeeded
        else -> malformed("unknown transfer state")
    }
}
