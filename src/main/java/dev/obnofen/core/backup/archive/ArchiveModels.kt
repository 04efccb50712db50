/*
 * Builds the SHA-256 that identifies an archive manifest by feeding every field to a
 * CanonicalDigestWriter in a fixed order and returning the finished digest. Each list is written
 * with its count first, and sets are sorted by name first, so the same content always produces the
 * same input.
 */
package dev.obnofen.core.backup.archive

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.CanonicalDigestWriter
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.model.GameId

public fun archiveManifestDigest(
    schemaVersion: Int,
    formatVersion: Int,
    backupId: BackupId,
    gameId: GameId,
    requiredFeatures: Set<ArchiveFeature>,
    objects: List<ArchiveObject>,
    directories: List<ArchiveDirectory>,
    files: List<ArchiveFile>,
    declaredStoredBytes: Long,
    declaredPlainObjectBytes: Long,
    declaredFileBytes: Long,
): Sha256Digest = CanonicalDigestWriter().apply {
    // A fixed leading tag separates this digest from other inputs passed through the same writer.
    text("WINNS_ARCHIVE_MANIFEST")
    integer(schemaVersion)
    integer(formatVersion)
    text(backupId.value)
    text(gameId.value)
    // Sorting by name makes the result independent of the set's iteration order.
    val features = requiredFeatures.sortedBy { it.name }
    integer(features.size)
    for (feature in features) text(feature.name)

    integer(objects.size)
    for (value in objects) {
        integer(value.recordVersion)
        text(value.objectId.value)
        text(value.compression.name)
        long(value.storedSizeBytes)
        long(value.plainSizeBytes)
        text(value.storedSha256.value)
        text(value.plainSha256.value)
    }

    integer(directories.size)
    for (value in directories) {
        integer(value.recordVersion)
        text(value.logicalRoot.name)
        text(value.relativePath.value)
        // A presence flag comes before the optional timestamp, so a missing value cannot be
        // confused with the fields that follow.
        bool(value.modifiedAtEpochMillis != null)
        value.modifiedAtEpochMillis?.let { long(it) }
        val attributes = value.windowsAttributes.sortedBy { it.name }
        integer(attributes.size)
        for (attribute in attributes) text(attribute.name)
    }

    integer(files.size)
    for (value in files) {
        integer(value.recordVersion)
        text(value.logicalRoot.name)
        // The digest covers the raw relative path, not the collision key used for ordering and
        // validation.
        text(value.relativePath.value)
        long(value.sizeBytes)
        text(value.sha256.value)
        bool(value.modifiedAtEpochMillis != null)
        value.modifiedAtEpochMillis?.let { long(it) }
        val attributes = value.windowsAttributes.sortedBy { it.name }
        integer(attributes.size)
        for (attribute in attributes) text(attribute.name)
        integer(value.extents.size)
        // Extents are written in list order, which the validator requires to follow ascending file
        // offset.
        for (extent in value.extents) {
            text(extent.objectId.value)
            long(extent.objectPlainOffset)
            long(extent.fileOffset)
            long(extent.length)
        }
    }

    // The declared totals come last and are hashed as given; the validator checks them against the
    // lists separately.
    long(declaredStoredBytes)
    long(declaredPlainObjectBytes)
    long(declaredFileBytes)
}.finish()
