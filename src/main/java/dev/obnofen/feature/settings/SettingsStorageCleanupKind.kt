/*
 * Kinds of storage cleanup that a settings action can target.
 */
package dev.obnofen.feature.settings

enum class SettingsStorageCleanupKind {
    SELECTED_CACHES,
    DISCARDABLE_CACHES,
    INSTALLED_PACKAGE_RESIDUE
}
