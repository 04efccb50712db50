/*
 * Each SaveFile pairs one of these roots with its relative path.
 */
package dev.obnofen.core.backup.save

/**
 * Stable, device-independent namespace.
 */
enum class SaveLogicalRoot {
    DOCUMENTS,
    SAVED_GAMES,
    APP_DATA_ROAMING,
    APP_DATA_LOCAL,
    GAME_INSTALL,
    REGISTRY_EXPORT,
    CUSTOM
}
