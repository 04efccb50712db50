/*
 * Holds a checkpoint's sequence, revocation count and root digest.
 */
package dev.obnofen.data.catalog

data class CheckpointInfo(
    private val checkpointSeq: Long,
    val totalRevocations: Int,
    private val rootDigest: String
)
