/*
 * Asks for a range of a blob to be written to a sink, validated against both.
 */
package dev.obnofen.core.backup.save

import dev.obnofen.core.backup.checkedAdd

data class SaveBlobReadRequest(
    val blob: SaveBlobDescriptor,
    val range: SaveBlobRange,
    val sink: SaveBlobByteSink,
) {
    init {
        val rangeEnd = checkedAdd(
            label = "Save blob requested range end",
            range.offsetBytes,
            range.lengthBytes,
        )
        // E.g. offset 90 and length 20 on a 100-byte blob end at 110 and fail.
        require(rangeEnd <= blob.sizeBytes) { "Requested save blob range exceeds the blob" }
        require(sink.maximumBytes >= range.lengthBytes) {
            "Save blob sink is smaller than the requested range"
        }
    }
}
