/*
 * Wraps a provider identifier string that is checked by `requireStableId` on creation, and prints
 * as the raw string.
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.requireStableId

@JvmInline
value class ArchiveProviderId(val value: String) {
    init {
        requireStableId("ArchiveProviderId", value)
    }

    override fun toString(): String = value
}
