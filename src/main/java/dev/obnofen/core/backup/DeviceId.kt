/*
 * Wraps a string as a DeviceId, and init rejects values that fail requireStableId.
 */
package dev.obnofen.core.backup

@JvmInline
value class DeviceId(val value: String) {
    init {
        requireStableId("DeviceId", value)
    }

    override fun toString(): String = value
}
