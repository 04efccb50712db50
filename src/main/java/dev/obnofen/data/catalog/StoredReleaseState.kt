/*
 * Pairs an applied release envelope with its application time in epoch milliseconds.
 */
package dev.obnofen.data.catalog

data class StoredReleaseState(
    val releaseEnvelope: ReleaseEnvelope,
    val appliedAtEpochMillis: Long
)
