/*
 * Wraps a download ticket id, validated by requireResourceId on construction.
 */
package dev.obnofen.data.saveclient

@JvmInline
value class SaveDownloadTicketId(val value: String) {
    init {
        requireResourceId("Download ticket id", value)
    }
}
