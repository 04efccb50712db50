/*
 * Reports restore progress as a phase, an object position and count, and total stored bytes.
 */
package dev.obnofen.data.transfer

data class GameArchiveRestoreProgressEvent(
    val phase: GameArchiveRestoreProgressPhase,
    val objectIndex: Int,
    val objectCount: Int,
    val totalStoredBytes: Long
)
