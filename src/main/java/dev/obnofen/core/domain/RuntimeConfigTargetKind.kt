/*
 * Tells whether a configuration snapshot targets a container or a shortcut.
 */
package dev.obnofen.core.domain

enum class RuntimeConfigTargetKind {
    CONTAINER,
    SHORTCUT
}
