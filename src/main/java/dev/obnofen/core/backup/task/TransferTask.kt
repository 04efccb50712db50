/*
 * Holds one transfer job as an immutable value: its identifiers, the digests of the request and
 * effective policy, its state and checkpoint, an attempt counter, a revision, and creation and
 * update times. Because the constructor is internal, code outside this module gets instances only
 * through queued, which builds the initial form, or through copy. apply passes the task and a
 * command to TransferTaskStateMachine and returns that machine's TransferTransition rather than
 * changing the task. equals, hashCode and toString each cover all thirteen properties, so two
 * tasks match only when every field is the same, revision and timestamps included.
 */
package dev.obnofen.core.backup.task

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.model.GameId

/**
 * Every instance, from queued, copy or a stored record, passes through the init checks below.
 */
public class TransferTask internal constructor(
    public val schemaVersion: Int,
    public val taskId: TransferTaskId,
    public val kind: TransferTaskKind,
    public val gameId: GameId,
    public val idempotencyKey: String,
    public val requestSha256: Sha256Digest,
    public val effectivePolicySha256: Sha256Digest,
    public val state: TransferTaskState,
    public val checkpoint: TransferCheckpoint,
    public val attempt: Int,
    public val revision: Long,
    public val createdAtEpochMillis: Long,
    public val updatedAtEpochMillis: Long,
) {
    /**
     * The checks run on every construction, so a bad value surfaces as IllegalArgumentException
     * where the task is created rather than later in the state machine.
     */
    init {
        require(schemaVersion == 1) { "Unsupported TransferTask schema version" }
        // matches tests the whole key, not a substring: a1b2c3d4 (8 characters) passes, abc is too
        // short, and .abcdefgh fails because it starts with a dot.
        require(IDEMPOTENCY_PATTERN.matches(idempotencyKey)) { "Invalid idempotency key" }
        require(attempt >= 0) { "Task attempt cannot be negative" }
        require(revision >= 0) { "Task revision cannot be negative" }
        // Update time may equal creation time but not precede it, so createdAt 1000 with updatedAt
        // 999 throws; since updatedAt must be at least createdAt, it can never be negative either.
        require(createdAtEpochMillis >= 0 && updatedAtEpochMillis >= createdAtEpochMillis) {
            "Task timestamps are invalid"
        }
    }

    public companion object {
        // 8 to 192 characters, starting with a letter or digit.
        private val IDEMPOTENCY_PATTERN: Regex = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{7,191}")

        /**
         * Starts a task in Queued with an EMPTY checkpoint and zero attempt and revision; both
         * timestamps take nowEpochMillis, so a negative now, or a key that fails the pattern,
         * throws here.
         */
        public fun queued(
            taskId: TransferTaskId,
            kind: TransferTaskKind,
            gameId: GameId,
            idempotencyKey: String,
            requestSha256: Sha256Digest,
            effectivePolicySha256: Sha256Digest,
            nowEpochMillis: Long,
        ): TransferTask = TransferTask(
            schemaVersion = 1,
            taskId = taskId,
            kind = kind,
            gameId = gameId,
            idempotencyKey = idempotencyKey,
            requestSha256 = requestSha256,
            effectivePolicySha256 = effectivePolicySha256,
            state = TransferTaskState.Queued,
            checkpoint = TransferCheckpoint.EMPTY,
            attempt = 0,
            revision = 0,
            createdAtEpochMillis = nowEpochMillis,
            updatedAtEpochMillis = nowEpochMillis,
        )
    }

    /**
     * Every property is a val, so this call cannot reassign anything on this task; any outcome is
     * carried only by the returned TransferTransition.
     */
    public fun apply(command: TransferCommand, nowEpochMillis: Long): TransferTransition =
        TransferTaskStateMachine.apply(this, command, nowEpochMillis)

    /**
     * This is written by hand because the class is not a data class. It calls the constructor, so
     * copy(attempt = -1) throws.
     */
    public fun copy(
        schemaVersion: Int = this.schemaVersion,
        taskId: TransferTaskId = this.taskId,
        kind: TransferTaskKind = this.kind,
        gameId: GameId = this.gameId,
        idempotencyKey: String = this.idempotencyKey,
        requestSha256: Sha256Digest = this.requestSha256,
        effectivePolicySha256: Sha256Digest = this.effectivePolicySha256,
        state: TransferTaskState = this.state,
        checkpoint: TransferCheckpoint = this.checkpoint,
        attempt: Int = this.attempt,
        revision: Long = this.revision,
        createdAtEpochMillis: Long = this.createdAtEpochMillis,
        updatedAtEpochMillis: Long = this.updatedAtEpochMillis,
    ): TransferTask = TransferTask(
        schemaVersion = schemaVersion,
        taskId = taskId,
        kind = kind,
        gameId = gameId,
        idempotencyKey = idempotencyKey,
        requestSha256 = requestSha256,
        effectivePolicySha256 = effectivePolicySha256,
        state = state,
        checkpoint = checkpoint,
        attempt = attempt,
        revision = revision,
        createdAtEpochMillis = createdAtEpochMillis,
        updatedAtEpochMillis = updatedAtEpochMillis,
    )

    /**
     * Value equality, not identity: two snapshots with the same taskId are unequal once their
     * revision, attempt or updatedAtEpochMillis differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TransferTask) return false
        if (schemaVersion != other.schemaVersion) return false
        if (taskId != other.taskId) return false
        if (kind != other.kind) return false
        if (gameId != other.gameId) return false
        if (idempotencyKey != other.idempotencyKey) return false
        if (requestSha256 != other.requestSha256) return false
        if (effectivePolicySha256 != other.effectivePolicySha256) return false
        if (state != other.state) return false
        if (checkpoint != other.checkpoint) return false
        if (attempt != other.attempt) return false
        if (revision != other.revision) return false
        if (createdAtEpochMillis != other.createdAtEpochMillis) return false
        return updatedAtEpochMillis == other.updatedAtEpochMillis
    }

    /**
     * Combines the same fields as equals using the multiply-by-31 scheme, so equal tasks always
     * get equal hashes; Int fields are added directly and Long fields through hashCode.
     */
    override fun hashCode(): Int {
        var result = schemaVersion
        result = 31 * result + taskId.hashCode()
        result = 31 * result + kind.hashCode()
        result = 31 * result + gameId.hashCode()
        result = 31 * result + idempotencyKey.hashCode()
        result = 31 * result + requestSha256.hashCode()
        result = 31 * result + effectivePolicySha256.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + checkpoint.hashCode()
        result = 31 * result + attempt
        result = 31 * result + revision.hashCode()
        result = 31 * result + createdAtEpochMillis.hashCode()
        result = 31 * result + updatedAtEpochMillis.hashCode()
        return result
    }

    /**
     * Prints every field, including the idempotency key and both digests.
     */
    override fun toString(): String =
        "TransferTask(schemaVersion=$schemaVersion, taskId=$taskId, kind=$kind, gameId=$gameId, " +
            "idempotencyKey=$idempotencyKey, requestSha256=$requestSha256, " +
            "effectivePolicySha256=$effectivePolicySha256, state=$state, checkpoint=$checkpoint, " +
            "attempt=$attempt, revision=$revision, createdAtEpochMillis=$createdAtEpochMillis, " +
            "updatedAtEpochMillis=$updatedAtEpochMillis)"
}
