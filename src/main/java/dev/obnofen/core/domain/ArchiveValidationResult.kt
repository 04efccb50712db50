/*
 * Result of checking an archive set: valid, missing volumes, or empty files.
 */
package dev.obnofen.core.domain

sealed interface ArchiveValidationResult {
    data object Valid : ArchiveValidationResult
    /**
     * The missing volumes are listed by index, out of the expected count.
     */
    data class MissingVolumes(val missingIndices: List<Int>, val totalExpected: Int) : ArchiveValidationResult
    data class CorruptEmptyFile(val emptyFiles: List<String>) : ArchiveValidationResult
}
