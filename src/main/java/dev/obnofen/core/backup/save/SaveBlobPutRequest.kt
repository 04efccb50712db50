/*
 * Pairs a blob descriptor with the source of its bytes, rejecting a source whose declared size or
 * digest differs.
 */
package dev.obnofen.core.backup.save

data class SaveBlobPutRequest(
    val blob: SaveBlobDescriptor,
    val source: SaveBlobByteSource,
) {
    init {
        require(
            source.sizeBytes == blob.sizeBytes && source.sha256 == blob.sha256,
        ) {
            "Save blob source metadata does not match its content address"
        }
    }
}
