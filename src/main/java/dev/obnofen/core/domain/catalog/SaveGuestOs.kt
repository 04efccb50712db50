/*
 * Enumerates the guest operating systems that a save rule condition can require.
 */
package dev.obnofen.core.domain.catalog

enum class SaveGuestOs {
    WINDOWS,
    LINUX,
    MACOS,
    UNKNOWN,
}
