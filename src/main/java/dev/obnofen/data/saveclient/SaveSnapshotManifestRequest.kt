/*
 * Holds a save manifest in canonical form: the files are sorted by relative path, their sizes are
 * summed through checkedByteTotal, and the supplied digest must equal saveManifestWireDigest
 * recomputed over schema version 1 and the sorted list. Callers outside the class build it through
 * canonical, which derives the digest from that same sorted list.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.Sha256Digest

public class SaveSnapshotManifestRequest private constructor(
    public val manifestSha256: Sha256Digest,
    files: List<SaveManifestFile>,
) {
    public val schemaVersion: Int = 1
    public val files: List<SaveManifestFile>
    public val expectedTotalBytes: Long

    init {
        this.files = files.immutableList().sortedBy { file -> file.relativePath.value }
        expectedTotalBytes = this.files.map { it.sizeBytes }.checkedByteTotal()
        require(this.files.size in 1..100_000) {
            "Save manifest file count is invalid"
        }
        // Paths that Windows would treat as the same name share a collision key, so the manifest
        // is rejected when they do.
        require(this.files.map { it.relativePath.windowsCollisionKey }.distinct().size == this.files.size) {
            "Save manifest paths collide under Windows rules"
        }
        require(manifestSha256 == saveManifestWireDigest(schemaVersion, this.files)) {
            "Save wire-manifest digest does not match canonical content"
        }
    }

    public companion object {
        /**
         * Sorting here mirrors the sorting in init, so the digest is taken over the same order
         * that init checks.
         */
        public fun canonical(files: List<SaveManifestFile>): SaveSnapshotManifestRequest {
            val canonicalFiles = files.immutableList().sortedBy { file -> file.relativePath.value }
            return SaveSnapshotManifestRequest(
                manifestSha256 = saveManifestWireDigest(1, canonicalFiles),
                files = canonicalFiles,
            )
        }
    }
}
