/*
 * Result of reading the archive library: unavailable, or loaded games with their source and
 * quarantined-record count.
 */
package dev.obnofen.feature.backup

sealed interface ArchiveLibraryReadResult {
    data object Unavailable : ArchiveLibraryReadResult

    data class Loaded(
        val games: List<CloudGameArchiveUi>,
        val source: ArchiveLibrarySource,
        val quarantinedRecordCount: Int,
    ) : ArchiveLibraryReadResult
}
