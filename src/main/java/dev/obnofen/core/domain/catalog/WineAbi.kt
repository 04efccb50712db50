/*
 * Tells apart the two Wine WOW64 ABIs, with UNKNOWN for anything else.
 */
package dev.obnofen.core.domain.catalog

enum class WineAbi {
    X86_64_WOW64,
    ARM64EC_AARCH64_WOW64,
    UNKNOWN,
}
