/*
 * Byte count and duration in milliseconds recorded for one timing stage.
 */
package dev.obnofen.data.transfer

data class ArchiveTransferTimingEvent(
    val stage: ArchiveTransferTimingStage,
    val bytes: Long,
    val durationMillis: Long
)
