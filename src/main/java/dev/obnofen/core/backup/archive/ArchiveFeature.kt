/*
 * Names the optional capabilities an archive can declare that it uses.
 */
package dev.obnofen.core.backup.archive

enum class ArchiveFeature {
    INDEPENDENT_OBJECTS,
    FILE_EXTENTS,
    EMPTY_DIRECTORIES,
    WINDOWS_BASIC_METADATA
}
