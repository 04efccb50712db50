package dev.obnofen.core.backup.repository

/**
 * A record moved aside because it could not be read; [token] names the moved copy.
 */
data class QuarantinedRecord(
    val recordKey: RepositoryRecordKey,
    val issue: RepositoryIssueCode,
    val token: QuarantineToken,
    val detailCode: String?,
)
