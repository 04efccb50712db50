/*
 * Names two Windows attributes, read-only and hidden, as enum constants.
 */
package dev.obnofen.core.backup.archive

public enum class ArchiveWindowsAttribute {
    READ_ONLY,
    HIDDEN
}
