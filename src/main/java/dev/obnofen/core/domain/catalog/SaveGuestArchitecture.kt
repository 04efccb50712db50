/*
 * Enumerates the guest CPU architectures that save contexts and rule conditions can name.
 */
package dev.obnofen.core.domain.catalog

enum class SaveGuestArchitecture {
    X86,
    X86_64,
    ARM64,
    UNKNOWN,
}
