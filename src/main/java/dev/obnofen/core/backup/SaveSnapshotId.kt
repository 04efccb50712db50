/*
 * Wraps a string as a SaveSnapshotId, and init rejects values that fail requireStableId.
 */
package dev.obnofen.core.backup

@JvmInline
value class SaveSnapshotId(val value: String) {
    init {
        requireStableId("SaveSnapshotId", value)
    }

    override fun toString(): String = value
}
