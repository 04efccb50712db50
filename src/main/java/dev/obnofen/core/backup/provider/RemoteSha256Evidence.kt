/*
 * Has three cases, and their ordinals follow declaration order, with UNKNOWN first and
 * FULL_READBACK_VERIFIED last.
 */
package dev.obnofen.core.backup.provider

enum class RemoteSha256Evidence {
    UNKNOWN,
    LOCAL_SOURCE_ONLY,
    FULL_READBACK_VERIFIED,
}
