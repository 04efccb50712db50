/*
 * Wraps a string as a SaveVaultId, and init rejects values that fail requireStableId.
 */
package dev.obnofen.core.backup

@JvmInline
value class SaveVaultId(val value: String) {
    init {
        requireStableId("SaveVaultId", value)
    }

    override fun toString(): String = value
}
