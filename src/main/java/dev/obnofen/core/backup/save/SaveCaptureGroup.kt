/*
 * Holds a validated, immutable record of which save components were captured together, with their
 * state, consistency level, source-revision digest and timestamps. Instances come only from
 * create, which fixes schema version 1, or restore, which passes a stored version through. Both go
 * through the private constructor, whose init rejects every version other than 1. Components are
 * copied, checked to be non-empty and free of duplicates, and kept sorted by enum name, so
 * equality and hashing do not depend on input order. A COMPLETE group must also carry an explicit
 * consistency level, a completion time and a source digest.
 */
package dev.obnofen.core.backup.save

import dev.obnofen.core.backup.CaptureGroupId
import dev.obnofen.core.backup.Sha256Digest

/**
 * Declares which immutable capture components were assembled together.
 */
class SaveCaptureGroup private constructor(
    val schemaVersion: Int,
    val captureGroupId: CaptureGroupId,
    val state: SaveCaptureState,
    val consistency: SaveCaptureConsistency,
    components: Collection<SaveCaptureComponent>,
    val sourceRevisionSha256: Sha256Digest?,
    val startedAtEpochMillis: Long,
    val completedAtEpochMillis: Long?,
) {
    val components: List<SaveCaptureComponent>

    init {
        require(schemaVersion == 1) {
            "Unsupported save capture-group schema version"
        }
        // The copy detaches the group from the caller's collection, and sorting by name rather
        // than ordinal turns {FILE_TREE, DATABASE_SIDECARS} into [DATABASE_SIDECARS, FILE_TREE],
        // so both input orders give equal groups.
        components.toList().also { copy ->
            require(copy.isNotEmpty()) { "A save capture group must contain at least one component" }
            require(copy.size == copy.toSet().size) { "A save capture group contains duplicate components" }
            this.components = copy.sortedBy { it.name }
        }
        require(startedAtEpochMillis >= 0L) { "Capture start timestamp cannot be negative" }
        // A null completion time passes; otherwise completion may equal but not precede the start,
        // so start 1000 with completion 1000 is accepted and 999 is rejected.
        require(
            completedAtEpochMillis == null ||
                completedAtEpochMillis >= startedAtEpochMillis,
        ) { "Capture completion timestamp is invalid" }
        // Only COMPLETE adds these checks; INCOMPLETE and SOURCE_CHANGED groups may stay
        // UNCONFIRMED with a null digest and completion time.
        if (state == SaveCaptureState.COMPLETE) {
            require(consistency != SaveCaptureConsistency.UNCONFIRMED) {
                "A complete capture group requires an explicit consistency level"
            }
            require(completedAtEpochMillis != null && sourceRevisionSha256 != null) {
                "A complete capture group requires completion and source-revision evidence"
            }
        }
    }

    override fun equals(other: Any?): Boolean =
        other is SaveCaptureGroup &&
            schemaVersion == other.schemaVersion &&
            captureGroupId == other.captureGroupId &&
            state == other.state &&
            consistency == other.consistency &&
            components == other.components &&
            sourceRevisionSha256 == other.sourceRevisionSha256 &&
            startedAtEpochMillis == other.startedAtEpochMillis &&
            completedAtEpochMillis == other.completedAtEpochMillis

    /**
     * Uses the same fields as equals, with nullable ones hashing as 0, so equal groups hash alike.
     */
    override fun hashCode(): Int {
        var result = schemaVersion
        result = result * 31 + captureGroupId.hashCode()
        result = result * 31 + state.hashCode()
        result = result * 31 + consistency.hashCode()
        result = result * 31 + components.hashCode()
        result = result * 31 + (sourceRevisionSha256?.hashCode() ?: 0)
        result = result * 31 + startedAtEpochMillis.hashCode()
        result = result * 31 + (completedAtEpochMillis?.hashCode() ?: 0)
        return result
    }

    /**
     * Omits the digest and timestamps, showing only identity, state, consistency and the sorted
     * components.
     */
    override fun toString(): String =
        "SaveCaptureGroup(id=$captureGroupId, state=$state, consistency=$consistency, " +
            "components=$components)"

    companion object {
        fun create(
            captureGroupId: CaptureGroupId,
            state: SaveCaptureState,
            consistency: SaveCaptureConsistency,
            components: Collection<SaveCaptureComponent>,
            sourceRevisionSha256: Sha256Digest?,
            startedAtEpochMillis: Long,
            completedAtEpochMillis: Long?,
        ): SaveCaptureGroup = SaveCaptureGroup(
            1,
            captureGroupId,
            state,
            consistency,
            components,
            sourceRevisionSha256,
            startedAtEpochMillis,
            completedAtEpochMillis,
        )

        /**
         * Used for stored records; any schemaVersion other than 1 fails in init with
         * IllegalArgumentException.
         */
        fun restore(
            schemaVersion: Int,
            captureGroupId: CaptureGroupId,
            state: SaveCaptureState,
            consistency: SaveCaptureConsistency,
            components: Collection<SaveCaptureComponent>,
            sourceRevisionSha256: Sha256Digest?,
            startedAtEpochMillis: Long,
            completedAtEpochMillis: Long?,
        ): SaveCaptureGroup = SaveCaptureGroup(
            schemaVersion,
            captureGroupId,
            state,
            consistency,
            components,
            sourceRevisionSha256,
            startedAtEpochMillis,
            completedAtEpochMillis,
        )
    }
}
