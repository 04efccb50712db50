/*
 * Lifecycle state of a LocalInstallation; PLAYABLE is its only value.
 */
package dev.obnofen.core.backup.game

enum class InstallationState {
    PLAYABLE,
}
