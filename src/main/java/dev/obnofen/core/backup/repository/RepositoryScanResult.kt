/*
 * A scan's outcome: its records and quarantined ones, or why storage was unavailable.
 */
package dev.obnofen.core.backup.repository

sealed interface RepositoryScanResult<out T> {
    data class Completed<out T>(val scan: RepositoryScan<T>) : RepositoryScanResult<T>
    data class Unavailable(val issue: RepositoryIssueCode) : RepositoryScanResult<Nothing>
}
