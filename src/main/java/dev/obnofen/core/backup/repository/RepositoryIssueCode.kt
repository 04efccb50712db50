/*
 * Why a record was quarantined or the repository was unavailable.
 */
package dev.obnofen.core.backup.repository

enum class RepositoryIssueCode {
    INTEGRITY_FAILED,
    UNSUPPORTED_SCHEMA,
    MALFORMED_RECORD,
    IO_FAILURE,
    STORAGE_UNAVAILABLE,
}
