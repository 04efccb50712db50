/*
 * Records how far a transfer has been confirmed; the internal constructor limits creation to this
 * module, and each count and the generation must be non-negative.
 */
package dev.obnofen.core.backup.task

import dev.obnofen.core.backup.Sha256Digest

data class TransferCheckpoint internal constructor(
    val generation: Long,
    val confirmedBytes: Long,
    val confirmedObjects: Long,
    val checkpointSha256: Sha256Digest? = null,
) {
    init {
        require(generation >= 0) { "Checkpoint generation cannot be negative" }
        require(confirmedBytes >= 0) { "Confirmed bytes cannot be negative" }
        require(confirmedObjects >= 0) { "Confirmed object count cannot be negative" }
    }

    companion object {
        /**
         * Starting point at generation zero with nothing confirmed and no digest.
         */
        val EMPTY = TransferCheckpoint(
            generation = 0L,
            confirmedBytes = 0L,
            confirmedObjects = 0L,
        )
    }
}
