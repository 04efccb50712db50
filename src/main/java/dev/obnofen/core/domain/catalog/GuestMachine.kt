/*
 * Enumerates guest machine kinds: three named architectures plus an UNKNOWN value.
 */
package dev.obnofen.core.domain.catalog

enum class GuestMachine {
    I386,
    AMD64,
    ARM64EC,
    UNKNOWN,
}
