/*
 * Why a repository write refused a record, reported through RepositoryWrite.Rejected.
 */
package dev.obnofen.core.backup.repository

enum class RepositoryRejectionCode {
    UNSUPPORTED_SCHEMA,
    INTEGRITY_FAILED,
    INVALID_RECORD,
}
