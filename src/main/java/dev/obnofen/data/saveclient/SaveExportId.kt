/*
 * Wraps a save export id, validated by requireResourceId on construction.
 */
package dev.obnofen.data.saveclient

@JvmInline
value class SaveExportId(val value: String) {
    init {
        requireResourceId("Save export id", value)
    }
}
