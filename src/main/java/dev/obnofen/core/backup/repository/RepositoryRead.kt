package dev.obnofen.core.backup.repository

/**
 * Result of reading one record; a record that failed its checks is Quarantined, not Missing.
 */
sealed interface RepositoryRead<out T> {
    data class Found<out T>(val value: T) : RepositoryRead<T>
    data object Missing : RepositoryRead<Nothing>
    data class Quarantined(val record: QuarantinedRecord) : RepositoryRead<Nothing>
    data class Unavailable(val issue: RepositoryIssueCode) : RepositoryRead<Nothing>
}
