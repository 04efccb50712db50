/*
 * Holds an immutable description of one committed save snapshot: its identity, lineage, capture
 * group and file list, plus a byte total and two digests derived from them. Both factories go
 * through the private constructor, whose init runs requireValid, so an instance exists only if
 * every rule holds. create sorts its inputs into canonical order and computes the totals and
 * digests itself. restore takes persisted values, requires that they are already in canonical
 * order, and lets requireValid recompute the totals and digests and compare them. Equality and
 * hashing cover every stored field but not the derived blob list.
 */
package dev.obnofen.core.backup.save

import dev.obnofen.core.backup.DeviceId
import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.checkedAdd
import dev.obnofen.core.backup.requireStableId
import dev.obnofen.core.model.GameId

class SaveSnapshotManifest private constructor(
    val schemaVersion: Int,
    val formatVersion: Int,
    val snapshotId: SaveSnapshotId,
    val vaultId: SaveVaultId,
    val gameId: GameId,
    val sourceDeviceId: DeviceId,
    val compatibilityGroup: String,
    val captureProfileId: String,
    val captureProfileRevision: Long,
    parentSnapshotIds: Collection<SaveSnapshotId>,
    val captureGroup: SaveCaptureGroup,
    files: Collection<SaveFile>,
    val declaredBytes: Long,
    val contentSha256: Sha256Digest,
    val manifestSha256: Sha256Digest,
    val createdAtEpochMillis: Long,
) {
    /**
     * Sorting here makes the stored order independent of the caller's collection, so equals,
     * hashCode and the digest checks all see one canonical order; restore has already rejected
     * unsorted input, and a stable sort of sorted input leaves it unchanged.
     */
    val parentSnapshotIds: List<SaveSnapshotId> = parentSnapshotIds.sortedBy { it.value }
    val files: List<SaveFile> = files.sortedWith(SAVE_FILE_ORDER)

    // Distinct blobs referenced by the files' extents, ordered by digest.
    private val referencedBlobs: List<SaveBlobDescriptor> =
        this.files
            .flatMap { file -> file.extents.map { it.blob } }
            .distinctBy { it.sha256 }
            .sortedBy { it.sha256.value }

    /**
     * Property initializers and init blocks run in declaration order, so this must stay below the
     * sorted lists; placed above them, requireValid would read lists that are not yet assigned.
     */
    init { requireValid() }

    /**
     * Compares the sorted lists, so two manifests built from the same files given in different
     * orders are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is SaveSnapshotManifest &&
            schemaVersion == other.schemaVersion &&
            formatVersion == other.formatVersion &&
            snapshotId == other.snapshotId &&
            vaultId == other.vaultId &&
            gameId == other.gameId &&
            sourceDeviceId == other.sourceDeviceId &&
            compatibilityGroup == other.compatibilityGroup &&
            captureProfileId == other.captureProfileId &&
            captureProfileRevision == other.captureProfileRevision &&
            parentSnapshotIds == other.parentSnapshotIds &&
            captureGroup == other.captureGroup &&
            files == other.files &&
            declaredBytes == other.declaredBytes &&
            contentSha256 == other.contentSha256 &&
            manifestSha256 == other.manifestSha256 &&
            createdAtEpochMillis == other.createdAtEpochMillis

    /**
     * Folds the same fields that equals compares, in the same order, so equal manifests get equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = schemaVersion
        result = 31 * result + formatVersion
        result = 31 * result + snapshotId.hashCode()
        result = 31 * result + vaultId.hashCode()
        result = 31 * result + gameId.hashCode()
        result = 31 * result + sourceDeviceId.hashCode()
        result = 31 * result + compatibilityGroup.hashCode()
        result = 31 * result + captureProfileId.hashCode()
        result = 31 * result + captureProfileRevision.hashCode()
        result = 31 * result + parentSnapshotIds.hashCode()
        result = 31 * result + captureGroup.hashCode()
        result = 31 * result + files.hashCode()
        result = 31 * result + declaredBytes.hashCode()
        result = 31 * result + contentSha256.hashCode()
        result = 31 * result + manifestSha256.hashCode()
        result = 31 * result + createdAtEpochMillis.hashCode()
        return result
    }

    /**
     * Shows only a summary, with a file count instead of the file list and no parents or capture
     * group.
     */
    override fun toString(): String =
        "SaveSnapshotManifest(snapshotId=$snapshotId, vaultId=$vaultId, gameId=$gameId, files=${files.size}, declaredBytes=$declaredBytes, contentSha256=$contentSha256)"

    /**
     * Checks are ordered from simple field rules to full recomputation; the byte total, content
     * digest and manifest digest are each rebuilt from the canonical lists and compared, and any
     * mismatch throws IllegalArgumentException.
     */
    private fun requireValid() {
        require(schemaVersion == 1) { "Unsupported save snapshot schema version" }
        require(formatVersion == 1) { "Unsupported save snapshot format version" }
        requireStableId("Save compatibility group", compatibilityGroup)
        requireStableId("Save capture profile", captureProfileId)
        require(captureProfileRevision > 0) { "Save capture-profile revision must be positive" }
        require(createdAtEpochMillis >= 0) { "Save snapshot timestamp cannot be negative" }
        require(captureGroup.state == SaveCaptureState.COMPLETE) {
            "Only a complete capture group can be committed as a save snapshot"
        }
        // requireNotNull throws if a complete group carries no completion time; a snapshot created
        // at exactly that time passes.
        require(createdAtEpochMillis >= requireNotNull(captureGroup.completedAtEpochMillis)) {
            "Save snapshot cannot predate completion of its capture group"
        }
        require(parentSnapshotIds.size <= 16) { "Save snapshot declares too many parents" }
        require(parentSnapshotIds.distinct().size == parentSnapshotIds.size) {
            "Save snapshot contains duplicate parents"
        }
        require(snapshotId !in parentSnapshotIds) { "A save snapshot cannot be its own parent" }
        require(files.isNotEmpty() && files.size <= 100000) {
            "A save snapshot must contain between 1 and 100000 files"
        }
        validateSavePaths(files)
        // Maps each blob digest to the first size seen for it. putIfAbsent returns that earlier
        // size, so an extent with digest D and size 4096 that follows one with D and 2048 fails,
        // while repeats with the same size pass.
        val blobDigests = mutableMapOf<Sha256Digest, Long>()
        files.flatMap { it.extents }.forEach { extent ->
            val priorSize = blobDigests.putIfAbsent(extent.blob.sha256, extent.blob.sizeBytes)
            require(priorSize == null || priorSize == extent.blob.sizeBytes) {
                "One content-addressed save blob digest declares conflicting sizes"
            }
        }
        // create passes in this same sum, so in practice the comparison only rejects restored
        // manifests.
        require(declaredBytes == sumFileBytes(files)) { "Declared save byte total does not match files" }
        require(contentSha256 == saveContentDigest(files)) { "Save content digest does not match files" }
        // Every stored field except manifestSha256 itself feeds the recomputation, including the
        // sorted parent and file lists.
        require(manifestSha256 == saveManifestDigest(
            schemaVersion, formatVersion, snapshotId, vaultId, gameId, sourceDeviceId,
            compatibilityGroup, captureProfileId, captureProfileRevision, parentSnapshotIds,
            captureGroup, files, declaredBytes, contentSha256, createdAtEpochMillis,
        )) { "Save manifest digest does not match" }
    }

    companion object {
        /**
         * Always builds at schema and format version 1, and sorts the inputs before hashing so the
         * digests cover the same order the constructor stores. It checks no rules of its own, so
         * bad inputs still fail in requireValid.
         */
        fun create(
            snapshotId: SaveSnapshotId,
            vaultId: SaveVaultId,
            gameId: GameId,
            sourceDeviceId: DeviceId,
            compatibilityGroup: String,
            captureProfileId: String,
            captureProfileRevision: Long,
            parentSnapshotIds: Collection<SaveSnapshotId>,
            captureGroup: SaveCaptureGroup,
            files: Collection<SaveFile>,
            createdAtEpochMillis: Long,
        ): SaveSnapshotManifest {
            val parents = parentSnapshotIds.sortedBy { it.value }
            val canonicalFiles = files.sortedWith(SAVE_FILE_ORDER)
            val bytes = sumFileBytes(canonicalFiles)
            val content = saveContentDigest(canonicalFiles)
            val manifest = saveManifestDigest(
                1, 1, snapshotId, vaultId, gameId, sourceDeviceId, compatibilityGroup,
                captureProfileId, captureProfileRevision, parents, captureGroup,
                canonicalFiles, bytes, content, createdAtEpochMillis,
            )
            return SaveSnapshotManifest(
                1, 1, snapshotId, vaultId, gameId, sourceDeviceId, compatibilityGroup,
                captureProfileId, captureProfileRevision, parents, captureGroup, canonicalFiles,
                bytes, content, manifest, createdAtEpochMillis,
            )
        }

        /**
         * Unlike create, the versions, totals and digests come from input: version numbers other
         * than 1 are rejected, and the stored values must match fresh recomputation.
         */
        fun restore(
            schemaVersion: Int,
            formatVersion: Int,
            snapshotId: SaveSnapshotId,
            vaultId: SaveVaultId,
            gameId: GameId,
            sourceDeviceId: DeviceId,
            compatibilityGroup: String,
            captureProfileId: String,
            captureProfileRevision: Long,
            parentSnapshotIds: Collection<SaveSnapshotId>,
            captureGroup: SaveCaptureGroup,
            files: Collection<SaveFile>,
            declaredBytes: Long,
            contentSha256: Sha256Digest,
            manifestSha256: Sha256Digest,
            createdAtEpochMillis: Long,
        ): SaveSnapshotManifest {
            val parents = parentSnapshotIds.toList()
            val canonicalFiles = files.toList()
            // Rejecting instead of sorting keeps a record whose lists were reordered from being
            // accepted as canonical.
            require(parents == parents.sortedBy { it.value }) { "Persisted save parents are not in canonical order" }
            require(canonicalFiles == canonicalFiles.sortedWith(SAVE_FILE_ORDER)) {
                "Persisted save files are not in canonical order"
            }
            return SaveSnapshotManifest(
                schemaVersion, formatVersion, snapshotId, vaultId, gameId, sourceDeviceId,
                compatibilityGroup, captureProfileId, captureProfileRevision, parents,
                captureGroup, canonicalFiles, declaredBytes, contentSha256, manifestSha256,
                createdAtEpochMillis,
            )
        }

        /**
         * Passes each file's sizeBytes to checkedAdd, with the label used in its errors.
         */
        private fun sumFileBytes(files: Collection<SaveFile>): Long =
            checkedAdd("Save snapshot bytes", *files.map { it.sizeBytes }.toLongArray())
    }
}
