/*
 * Summarises a cleanup run; deleted bytes and skipped candidates default to zero for callers that
 * report only freed bytes.
 */
package dev.obnofen.core.domain

data class StorageCleanupReport(
    val freedBytes: Long,
    val details: String,
    val deletedBytes: Long = 0L,
    val skippedCandidates: Int = 0
)
