/*
 * Snapshot of lazy publish progress: the phase, object counters, confirmed byte counts and an
 * optional checkpoint phase.
 */
package dev.obnofen.data.transfer

data class LazyPublishProgressEvent(
    val phase: LazyPublishPhase,
    val completedObjects: Int,
    val currentObjectIndex: Int,
    private val confirmedStoredBytes: Long,
    val currentObjectConfirmedBytes: Long,
    private val currentObjectSizeBytes: Long,
    val checkpointPhase: ArchiveObjectTransferPhase?,
)
