package dev.obnofen.core.domain.catalog

/** An observation of what exists at a save location. */
enum class SaveLocationObservation {
    /**
     * Only three outcomes exist here; anything else, such as a symlink, has no value.
     */
    MISSING,
    DIRECTORY,
    REGULAR_FILE,
}
