/*
 * Wraps an upload intent id and rejects any string that fails the resource-id check.
 */
package dev.obnofen.data.saveclient

@JvmInline
public value class SaveUploadIntentId(public val value: String) {
    init {
        requireResourceId("Upload intent id", value)
    }
}
