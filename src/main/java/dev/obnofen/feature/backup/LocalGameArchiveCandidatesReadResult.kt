/*
 * Either the loaded local archive candidates, possibly empty, or a data-free Unavailable.
 */
package dev.obnofen.feature.backup

sealed interface LocalGameArchiveCandidatesReadResult {
    data class Loaded(val games: List<LocalGameArchiveCandidateUi>) : LocalGameArchiveCandidatesReadResult
    data object Unavailable : LocalGameArchiveCandidatesReadResult
}
