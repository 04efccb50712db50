/*
 * Either a loaded, possibly empty, game list or a data-free Unavailable.
 */
package dev.obnofen.feature.backup

sealed interface OssSaveCandidatesReadResult {
    data class Loaded(val games: List<OssSaveGameUi>) : OssSaveCandidatesReadResult
    data object Unavailable : OssSaveCandidatesReadResult
}
