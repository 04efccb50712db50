/*
 * Bundles the upload of one part under an opaque upload token with the source that supplies its
 * bytes.
 */
package dev.obnofen.core.backup.provider

data class ArchivePartUploadRequest internal constructor(
    val context: ProviderRequestContext,
    val uploadToken: OpaqueProviderToken,
    val part: ArchivePartDescriptor,
    val source: ArchiveByteSource,
    val scope: ProviderArchiveScope?
) {
    init {
        // A source that reports a different size or SHA-256 digest from the descriptor fails at
        // construction.
        require(
            source.sizeBytes == part.sizeBytes &&
                source.sha256 == part.sha256
        ) { "Archive part source metadata does not match its descriptor" }
    }
}
