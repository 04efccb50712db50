/*
 * Checks save files for path collisions and hashes snapshots with CanonicalDigestWriter. Each
 * digest writes a tag, then fields in a fixed order, with a count before each list and a presence
 * flag before each nullable value. The manifest digest repeats the content digest's per-file
 * records and adds snapshot identity, capture-group state and the content digest itself. Neither
 * digest sorts the files, so list order changes the result.
 */
package dev.obnofen.core.backup.save

import dev.obnofen.core.backup.CanonicalDigestWriter
import dev.obnofen.core.backup.DeviceId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.model.GameId

/**
 * Sorts by logical root name, then by the path's windowsCollisionKey; files with equal root and
 * key compare as equal.
 */
val SAVE_FILE_ORDER: Comparator<SaveFile> = compareBy<SaveFile>({ it.logicalRoot.name })
    .thenBy { it.relativePath.windowsCollisionKey }

/**
 * Throws IllegalArgumentException when two files share a root and windowsCollisionKey, or when an
 * ancestor directory of a file matches a file already recorded in the same root; an empty list
 * passes.
 */
fun validateSavePaths(files: List<SaveFile>) {
    val seen = mutableSetOf<String>()
    files.forEach { file ->
        val key = file.logicalRoot.name + "/" + file.relativePath.windowsCollisionKey
        require(seen.add(key)) { "Save snapshot contains a duplicate or Windows case-insensitive path collision" }
        // For key "a/b/c", split gives three segments and dropLast(1) leaves two, so depths 0 and
        // 1 test the parents "a" and "a/b".
        file.relativePath.windowsCollisionKey.split('/').dropLast(1).indices.forEach { depth ->
            val parent = file.relativePath.windowsCollisionKey.split('/').take(depth + 1).joinToString("/")
            require(file.logicalRoot.name + "/" + parent !in seen) { "A save file is also used as a parent directory" }
        }
    }
}

/**
 * Hashes only the file records and their extents, in list order, so snapshot metadata has no
 * effect on this digest.
 */
fun saveContentDigest(files: List<SaveFile>): Sha256Digest = CanonicalDigestWriter().apply {
    text("WINNS_SAVE_CONTENT")
    // A count precedes each list so that record boundaries in the stream stay unambiguous.
    integer(files.size)
    files.forEach { file ->
        integer(file.recordVersion)
        text(file.logicalRoot.name)
        text(file.relativePath.value)
        long(file.sizeBytes)
        text(file.sha256.value)
        integer(file.extents.size)
        file.extents.forEach { extent ->
            integer(extent.blob.recordVersion)
            long(extent.blob.sizeBytes)
            text(extent.blob.sha256.value)
            long(extent.blobOffset)
            long(extent.fileOffset)
            long(extent.length)
        }
    }
}.finish()

/**
 * Because contentSha256 is hashed in, the result commits to the content digest as well as to the
 * metadata.
 */
fun saveManifestDigest(
    schemaVersion: Int,
    formatVersion: Int,
    snapshotId: SaveSnapshotId,
    vaultId: SaveVaultId,
    gameId: GameId,
    sourceDeviceId: DeviceId,
    compatibilityGroup: String,
    captureProfileId: String,
    captureProfileRevision: Long,
    parentSnapshotIds: List<dev.obnofen.core.backup.SaveSnapshotId>,
    captureGroup: SaveCaptureGroup,
    files: List<SaveFile>,
    declaredBytes: Long,
    contentSha256: Sha256Digest,
    createdAtEpochMillis: Long,
): Sha256Digest = CanonicalDigestWriter().apply {
    text("WINNS_SAVE_MANIFEST")
    integer(schemaVersion)
    integer(formatVersion)
    text(snapshotId.value)
    text(vaultId.value)
    text(gameId.value)
    text(sourceDeviceId.value)
    text(compatibilityGroup)
    text(captureProfileId)
    long(captureProfileRevision)
    integer(parentSnapshotIds.size)
    parentSnapshotIds.forEach { text(it.value) }
    integer(captureGroup.schemaVersion)
    text(captureGroup.captureGroupId.value)
    text(captureGroup.state.name)
    text(captureGroup.consistency.name)
    integer(captureGroup.components.size)
    captureGroup.components.forEach { text(it.name) }
    // A presence flag precedes each optional value, so an absent value is recorded distinctly from
    // a present one.
    bool(captureGroup.sourceRevisionSha256 != null)
    captureGroup.sourceRevisionSha256?.let { text(it.value) }
    long(captureGroup.startedAtEpochMillis)
    bool(captureGroup.completedAtEpochMillis != null)
    captureGroup.completedAtEpochMillis?.let(::long)
    integer(files.size)
    files.forEach { file ->
        integer(file.recordVersion)
        text(file.logicalRoot.name)
        text(file.relativePath.value)
        long(file.sizeBytes)
        text(file.sha256.value)
        integer(file.extents.size)
        file.extents.forEach { extent ->
            integer(extent.blob.recordVersion)
            long(extent.blob.sizeBytes)
            text(extent.blob.sha256.value)
            long(extent.blobOffset)
            long(extent.fileOffset)
            long(extent.length)
        }
    }
    long(declaredBytes)
    text(contentSha256.value)
    long(createdAtEpochMillis)
}.finish()
