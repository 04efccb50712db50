/*
 * Describes the request that completes an archive upload named by an opaque token. Construction
 * checks that the object size is positive, runs the shared part-list check on the uploaded parts,
 * then requires their sizes to add up to the object size.
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.checkedAdd

data class ArchiveCommitRequest internal constructor(
    val context: ProviderRequestContext,
    val uploadToken: OpaqueProviderToken,
    val objectKey: PortableRelativePath,
    val sizeBytes: Long,
    val sha256: Sha256Digest,
    val uploadedParts: List<UploadedArchivePart>,
    val scope: ProviderArchiveScope?
) {
    init {
        require(sizeBytes > 0) { "Remote archive object size must be positive" }
        requireCanonicalParts(uploadedParts.map { it.part })
        // Example: uploaded parts of 5 and 3 bytes pass only when sizeBytes is 8.
        require(
            checkedAdd(
                "Archive commit part bytes",
                *uploadedParts.map { it.part.sizeBytes }.toLongArray()
            ) == sizeBytes
        ) { "Committed part sizes do not match the object size" }
    }
}
