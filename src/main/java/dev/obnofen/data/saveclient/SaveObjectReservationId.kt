/*
 * Wraps an object reservation id string, which requireResourceId must accept when it is
 * constructed.
 */
package dev.obnofen.data.saveclient

@JvmInline
value class SaveObjectReservationId(
    val value: String,
) {
    init {
        requireResourceId("Object reservation id", value)
    }
}
