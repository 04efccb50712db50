/*
 * Describes a precreate request for an archive object: its key, total size, digest and planned
 * part list, checked when the request is built.
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.checkedAdd

data class ArchivePrecreateRequest internal constructor(
    val context: ProviderRequestContext,
    val objectKey: PortableRelativePath,
    val sizeBytes: Long,
    val sha256: Sha256Digest,
    val parts: List<ArchivePartDescriptor>,
    val scope: ProviderArchiveScope?
) {
    init {
        require(sizeBytes > 0) { "Remote archive object size must be positive" }
        requireCanonicalParts(parts)
        // The planned part sizes must add up exactly to the object size; parts of 4 and 6 bytes
        // fit only a 10-byte object.
        require(
            checkedAdd("Archive precreate part bytes", *parts.map { it.sizeBytes }.toLongArray()) ==
                sizeBytes
        ) { "Archive precreate part sizes do not match the object size" }
    }
}
