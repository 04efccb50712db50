/*
 * Wraps a request id string that is validated by requireStableId on construction.
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.requireStableId

@JvmInline
value class ProviderRequestId(val value: String) {
    init { requireStableId("ProviderRequestId", value) }
}
