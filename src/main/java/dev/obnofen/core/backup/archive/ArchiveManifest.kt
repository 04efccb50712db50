/*
 * Builds an immutable description of one backup archive: its identity, required features, stored
 * objects, files, directories, byte totals and a SHA-256 digest. Callers go through create, which
 * puts every list into a canonical order, sums the byte totals, hashes the result and only then
 * calls the constructor. The constructor's init block hands the finished instance to
 * ArchiveManifestValidator, so validation sees fields that are already set. Equality, hashing and
 * the digest all rely on the canonical order that create imposes.
 */
package dev.obnofen.core.backup.archive

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.model.GameId

/**
 * The constructor is internal, so instances come from create, which sorts the lists and
 * computes the totals and digest.
 */
public class ArchiveManifest internal constructor(
    public val schemaVersion: Int,
    public val formatVersion: Int,
    public val backupId: BackupId,
    public val gameId: GameId,
    public val requiredFeatures: Set<ArchiveFeature>,
    public val objects: List<ArchiveObject>,
    public val files: List<ArchiveFile>,
    public val declaredStoredBytes: Long,
    public val declaredPlainObjectBytes: Long,
    public val declaredFileBytes: Long,
    public val manifestSha256: Sha256Digest,
    public val directories: List<ArchiveDirectory>,
) {
    /**
     * Runs on every construction, including direct internal calls that skip create, so no manifest
     * exists without passing requireValid.
     */
    init {
        ArchiveManifestValidator.requireValid(this)
    }

    /**
     * Compares every field, manifestSha256 included. The lists compare element by element in
     * order, so equality depends on the sorting done in create, while requiredFeatures compares as
     * a set regardless of order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ArchiveManifest) return false
        if (schemaVersion != other.schemaVersion) return false
        if (formatVersion != other.formatVersion) return false
        if (backupId != other.backupId) return false
        if (gameId != other.gameId) return false
        if (requiredFeatures != other.requiredFeatures) return false
        if (objects != other.objects) return false
        if (files != other.files) return false
        if (declaredStoredBytes != other.declaredStoredBytes) return false
        if (declaredPlainObjectBytes != other.declaredPlainObjectBytes) return false
        if (declaredFileBytes != other.declaredFileBytes) return false
        if (manifestSha256 != other.manifestSha256) return false
        if (directories != other.directories) return false
        return true
    }

    /**
     * Uses the same fields as equals with the usual multiply-by-31 scheme, so equal manifests
     * always hash equally.
     */
    override fun hashCode(): Int {
        var result = schemaVersion.hashCode()
        result = result * 31 + formatVersion.hashCode()
        result = result * 31 + backupId.hashCode()
        result = result * 31 + gameId.hashCode()
        result = result * 31 + requiredFeatures.hashCode()
        result = result * 31 + objects.hashCode()
        result = result * 31 + files.hashCode()
        result = result * 31 + declaredStoredBytes.hashCode()
        result = result * 31 + declaredPlainObjectBytes.hashCode()
        result = result * 31 + declaredFileBytes.hashCode()
        result = result * 31 + manifestSha256.hashCode()
        result = result * 31 + directories.hashCode()
        return result
    }

    /**
     * Prints every object, file and directory in full, so the string grows with the size of the
     * archive.
     */
    override fun toString(): String =
        "ArchiveManifest(schemaVersion=$schemaVersion, formatVersion=$formatVersion, backupId=$backupId, " +
            "gameId=$gameId, requiredFeatures=$requiredFeatures, objects=$objects, files=$files, " +
            "declaredStoredBytes=$declaredStoredBytes, declaredPlainObjectBytes=$declaredPlainObjectBytes, " +
            "declaredFileBytes=$declaredFileBytes, manifestSha256=$manifestSha256, directories=$directories)"

    public companion object {
        /**
         * Fixes schemaVersion and formatVersion at 1. With no arguments for them, the manifest
         * requires four features and lists no directories.
         */
        public fun create(
            backupId: BackupId,
            gameId: GameId,
            objects: List<ArchiveObject>,
            files: List<ArchiveFile>,
            requiredFeatures: Set<ArchiveFeature> = setOf(
                ArchiveFeature.INDEPENDENT_OBJECTS,
                ArchiveFeature.FILE_EXTENTS,
                ArchiveFeature.EMPTY_DIRECTORIES,
                ArchiveFeature.WINDOWS_BASIC_METADATA,
            ),
            directories: List<ArchiveDirectory> = emptyList(),
        ): ArchiveManifest {
            // Canonical ordering keeps the digest independent of the input order.
            val canonicalFeatures = requiredFeatures.toSet()
            // Objects are ordered only by objectId.value, so two objects with the same id keep
            // their input order.
            val canonicalObjects = objects.sortedBy { it.objectId.value }
            // Directories sort by root name first and then by windowsCollisionKey. Because
            // sortedWith is stable, entries that tie on both keys keep their input order.
            val canonicalDirectories = directories.sortedWith(
                compareBy<ArchiveDirectory>(
                    { it.logicalRoot.name },
                    { it.relativePath.windowsCollisionKey },
                ),
            )
            val canonicalFiles = files.sortedWith(
                compareBy<ArchiveFile>({ it.logicalRoot.name }, { it.relativePath.windowsCollisionKey }),
            )
            // Each total is summed from the sorted lists and labelled for sumExact. The order does
            // not change the sum: stored sizes 10 and 32 give 42 either way.
            val storedBytes = ArchiveManifestValidator.sumExact(
                "Declared stored bytes",
                canonicalObjects.map { it.storedSizeBytes },
            )
            val plainObjectBytes = ArchiveManifestValidator.sumExact(
                "Declared plain object bytes",
                canonicalObjects.map { it.plainSizeBytes },
            )
            val fileBytes = ArchiveManifestValidator.sumExact(
                "Declared file bytes",
                canonicalFiles.map { it.sizeBytes },
            )
            // Hashes exactly the values passed to the constructor below, with the same version
            // numbers, so the stored digest describes the manifest's own fields. Changing either
            // call without the other would break that match.
            val digest = archiveManifestDigest(
                schemaVersion = 1,
                formatVersion = 1,
                backupId = backupId,
                gameId = gameId,
                requiredFeatures = canonicalFeatures,
                objects = canonicalObjects,
                directories = canonicalDirectories,
                files = canonicalFiles,
                declaredStoredBytes = storedBytes,
                declaredPlainObjectBytes = plainObjectBytes,
                declaredFileBytes = fileBytes,
            )
            // The init block validates this instance before create returns it.
            return ArchiveManifest(
                schemaVersion = 1,
                formatVersion = 1,
                backupId = backupId,
                gameId = gameId,
                requiredFeatures = canonicalFeatures,
                objects = canonicalObjects,
                files = canonicalFiles,
                declaredStoredBytes = storedBytes,
                declaredPlainObjectBytes = plainObjectBytes,
                declaredFileBytes = fileBytes,
                manifestSha256 = digest,
                directories = canonicalDirectories,
            )
        }
    }
}
