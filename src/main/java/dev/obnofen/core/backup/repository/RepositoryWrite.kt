package dev.obnofen.core.backup.repository

sealed interface RepositoryWrite<out T> {
    data class Stored<out T>(val value: T) : RepositoryWrite<T>

    /**
     * The stored revision did not match the expectation; null when no record exists.
     */
    data class Conflict(val actualRevision: Long?) : RepositoryWrite<Nothing>
    data class Rejected(val code: RepositoryRejectionCode) : RepositoryWrite<Nothing>
    data class Unavailable(val issue: RepositoryIssueCode) : RepositoryWrite<Nothing>
}
