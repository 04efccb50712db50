/*
 * Wraps a string as an InstallationId, and init rejects values that fail requireStableId.
 */
package dev.obnofen.core.backup

@JvmInline
value class InstallationId(val value: String) {
    init {
        requireStableId("InstallationId", value)
    }

    override fun toString(): String = value
}
