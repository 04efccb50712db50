/*
 * Tracks revoked targets and the last applied release sequence and digest, and uses them to accept
 * or reject each verified ReleasePayload. validateAndApplyPayload enforces strict sequence order
 * and the digest chain, merges the payload's tombstones into the map, cross-checks the checkpoint
 * count and run profiles, and only then commits the new sequence and digest. initialize replaces
 * all three pieces of state, for example from persisted values.
 */
package dev.obnofen.data.catalog

import java.util.concurrent.ConcurrentHashMap

class SecurityTombstoneManager {
    private val tombstones = ConcurrentHashMap<String, TombstoneRecord>()
    /**
     * Zero means nothing has been applied yet, so the first payload skips all sequence and chain
     * checks.
     */
    private var lastAppliedSequence: Long = 0L
    private var lastPayloadDigest: String = ""

    /**
     * Records are keyed by targetId; a later record for the same target replaces the earlier one.
     */
    fun recordTombstones(records: List<TombstoneRecord>) {
        records.forEach { record ->
            tombstones[record.targetId] = record
        }
    }

    fun isRevoked(targetId: String): Boolean = tombstones.containsKey(targetId)

    /**
     * toList returns a snapshot copy, so callers cannot modify the map through it.
     */
    fun getAllTombstones(): List<TombstoneRecord> = tombstones.values.toList()

    fun validateAndApplyPayload(payload: ReleasePayload, rawPayloadJson: String?): Result<Unit> = runCatching {
        val payloadDigest = if (rawPayloadJson != null) {
            CanonicalJson.sha256Hex(CanonicalJson.parse(rawPayloadJson))
        } else {
            // Without raw JSON, the digest is taken over "releaseId:sequenceNumber" instead of the
            // payload content.
            CanonicalJson.sha256Hex(payload.releaseId + ":" + payload.sequenceNumber)
        }

        // 1. Anti-replay and rollback protection
        if (lastAppliedSequence > 0L) {
            // Re-applying the current sequence succeeds without changes when the digests match or
            // no digest is stored; a different digest is a conflict.
            if (payload.sequenceNumber == lastAppliedSequence) {
                if (lastPayloadDigest.isNotEmpty() && payloadDigest != lastPayloadDigest) {
                    throw IllegalStateException("Sequence conflict: sequence ${payload.sequenceNumber} was already applied with a different digest")
                }
                return@runCatching // Idempotent re-application of the exact same sequence/payload
            }
            if (payload.sequenceNumber < lastAppliedSequence) {
                throw IllegalStateException("Stale sequence number ${payload.sequenceNumber} rejected; current sequence is $lastAppliedSequence")
            }
            // With a last sequence of 5, an incoming 4 is stale, 7 is a gap, and only 6 proceeds.
            if (payload.sequenceNumber != lastAppliedSequence + 1) {
                throw IllegalStateException("Sequence gap detected: expected ${lastAppliedSequence + 1}, got ${payload.sequenceNumber}")
            }
            // Digest chain verification
            if (lastPayloadDigest.isNotEmpty() && payload.previousDigest.isNotEmpty() && payload.previousDigest != lastPayloadDigest) {
                // The chain check is skipped when either the stored digest or the payload's
                // previousDigest is empty.
                throw SecurityException("Digest chain mismatch: expected previousDigest '$lastPayloadDigest', got '${payload.previousDigest}'")
            }
        }

        // 2. Tombstone, Revocation, and Checkpoint verification
        recordTombstones(payload.tombstones)

        // Tombstones have already been merged at this point, so the count includes this payload's
        // records. If this or a later check throws, those tombstones stay recorded while the
        // sequence and digest remain unchanged.
        payload.checkpoint?.let { checkpoint ->
            if (checkpoint.totalRevocations < tombstones.size) {
                throw SecurityException("Checkpoint integrity failure: checkpoint reported ${checkpoint.totalRevocations} revocations but local has ${tombstones.size}")
            }
        }

        // Verify run profiles against tombstones
        payload.runProfiles.forEach { profile ->
            val profileId = (profile["profileId"] ?: profile["profile_id"])?.toString() ?: ""
            // A profile with neither id key gets an empty id, which matches only a tombstone whose
            // targetId is empty.
            if (isRevoked(profileId)) {
                // Only a real Boolean true counts as withdrawn; a string "true" or a missing flag
                // is treated as active.
                val isRevokedField = (profile["isWithdrawn"] ?: profile["is_withdrawn"]) as? Boolean ?: false
                if (!isRevokedField) {
                    throw SecurityException("Checkpoint integrity failure: profile '$profileId' is tombstoned but marked active in release payload")
                }
            }
        }

        // 3. Commit state updates
        lastAppliedSequence = payload.sequenceNumber
        // This line is reached only after every check has passed, so a rejected payload never
        // advances the sequence or the digest.
        lastPayloadDigest = payloadDigest
    }

    /**
     * Replaces all state, dropping tombstones not in the given list.
     */
    fun initialize(lastSequence: Long, lastChainDigest: String, tombstones: List<TombstoneRecord>) {
        // The values are stored as given, with no validation; a sequence of 0 turns sequence
        // checking off for the next payload.
        this.lastAppliedSequence = lastSequence
        this.lastPayloadDigest = lastChainDigest
        this.tombstones.clear()
        recordTombstones(tombstones)
    }

    fun currentSequence(): Long = lastAppliedSequence
    fun currentDigest(): String = lastPayloadDigest
}
