/*
 * Names four origins a configuration value can be attributed to: container, shortcut override,
 * shortcut addition or default.
 */
package dev.obnofen.core.domain

enum class RuntimeConfigSource {
    CONTAINER,
    SHORTCUT_OVERRIDE,
    SHORTCUT_ADDITION,
    DEFAULT
}
