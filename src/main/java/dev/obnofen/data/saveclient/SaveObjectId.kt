/*
 * Wraps a save object id string, which requireResourceId must accept when it is constructed.
 */
package dev.obnofen.data.saveclient

@JvmInline
value class SaveObjectId(
    val value: String,
) {
    init {
        requireResourceId("Save object id", value)
    }
}
