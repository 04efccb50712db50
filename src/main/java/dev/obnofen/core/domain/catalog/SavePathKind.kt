package dev.obnofen.core.domain.catalog

/**
 * Enumerates what a save path points at: a file, a directory or a registry entry.
 */
enum class SavePathKind {
    FILE,
    DIRECTORY,
    REGISTRY,
    UNKNOWN,
}
