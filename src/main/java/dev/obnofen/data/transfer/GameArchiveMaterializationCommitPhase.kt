/*
 * Names the six phases a whole-archive commit reports; GameArchiveMaterializationCommitProgress
 * pairs one phase with its byte and item counts.
 */
package dev.obnofen.data.transfer

/** Phases of the whole-archive commit. */
enum class GameArchiveMaterializationCommitPhase {
    CHECKING_RECEIPTS,
    APPLYING_TIMESTAMPS,
    FLUSHING_FILES,
    VERIFYING_CANDIDATE,
    PUBLISHING_DESTINATION,
    VERIFYING_DESTINATION,
}
