package dev.obnofen.core.backup.repository

/**
 * The readable records of one scan, and the records it moved to quarantine.
 */
data class RepositoryScan<out T>(
    val records: List<T>,
    val quarantined: List<QuarantinedRecord>,
)
