/*
 * Tells shortcut entries apart from container desktop entries in the library.
 */
package dev.obnofen.core.domain

enum class LibraryGameKind {
    SHORTCUT,
    CONTAINER_DESKTOP,
}
