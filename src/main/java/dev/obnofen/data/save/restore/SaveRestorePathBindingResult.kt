package dev.obnofen.data.save.restore

/**
 * Either every selected snapshot entry is bound to a plan destination, or all are rejected.
 */
internal sealed interface SaveRestorePathBindingResult {
    data class Bound(val paths: List<BoundSaveRestorePath>) : SaveRestorePathBindingResult

    data object Rejected : SaveRestorePathBindingResult
}
