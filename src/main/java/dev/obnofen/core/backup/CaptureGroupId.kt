/*
 * Wraps a string as a CaptureGroupId, and init rejects values that fail requireStableId.
 */
package dev.obnofen.core.backup

@JvmInline
value class CaptureGroupId(val value: String) {
    init {
        requireStableId("CaptureGroupId", value)
    }

    override fun toString(): String = value
}
