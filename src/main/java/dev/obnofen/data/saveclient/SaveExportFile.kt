/*
 * Describes one file of an exported snapshot: its portable path, entry kind, content digest, size
 * and the id of the stored object that holds its bytes.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.Sha256Digest

data class SaveExportFile(
    val snapshotId: SaveSnapshotId,
    val relativePath: PortableRelativePath,
    val kind: SaveManifestEntryKind,
    val sha256: Sha256Digest,
    val sizeBytes: Long,
    val objectId: SaveObjectId,
) {
    init {
        // Negative sizes are rejected, and the upper bound caps a single file.
        require(sizeBytes in 0L..1_125_899_906_842_624L)
    }

    override fun toString(): String =
        "SaveExportFile(snapshotId=$snapshotId, relativePath=$relativePath, " +
            "kind=$kind, sha256=$sha256, sizeBytes=$sizeBytes, objectId=$objectId)"
}
