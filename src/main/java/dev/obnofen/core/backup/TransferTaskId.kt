/*
 * Wraps a string as a TransferTaskId, and init rejects values that fail requireStableId.
 */
package dev.obnofen.core.backup

@JvmInline
value class TransferTaskId(val value: String) {
    init {
        requireStableId("TransferTaskId", value)
    }

    override fun toString(): String = value
}
