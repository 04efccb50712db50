/*
 * Wraps a string as a BackupId, rejecting any value that fails requireStableId.
 */
package dev.obnofen.core.backup

@JvmInline
value class BackupId(val value: String) {
    init {
        requireStableId("BackupId", value)
    }

    override fun toString(): String = value
}
