/*
 * Either a loaded destination list, which may be empty, or a data-free Unavailable.
 */
package dev.obnofen.feature.backup

sealed interface GameArchiveRestoreDestinationsReadResult {
    data class Loaded(val destinations: List<GameArchiveRestoreDestinationUi>) : GameArchiveRestoreDestinationsReadResult
    data object Unavailable : GameArchiveRestoreDestinationsReadResult
}
