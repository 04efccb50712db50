/*
 * Stages a checkpoint records; only SUCCEEDED triggers extra validation.
 */
package dev.obnofen.data.transfer

enum class ArchiveObjectTransferPhase {
    PREPARED,
    TRANSFERRING,
    COMMITTING,
    VERIFYING,
    SUCCEEDED,
}
