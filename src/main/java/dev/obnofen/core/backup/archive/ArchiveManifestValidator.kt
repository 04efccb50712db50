/*
 * Accepts or rejects a decoded archive manifest, throwing from require or requireNotNull at the
 * first broken rule. requireValid runs its checks in a fixed order: version and feature gates,
 * size caps, canonical ordering, byte totals, path collisions, extent coverage, and last a digest
 * recomputed with archiveManifestDigest. The object map built early is passed to validateExtents,
 * which fills a shared set of referenced ids that must end up equal to the map's keys. Path checks
 * key every entry by its logical root name plus its collision key, so files and directories are
 * compared in one key space.
 */
package dev.obnofen.core.backup.archive

import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.checkedAdd

public object ArchiveManifestValidator {
    /**
     * Canonical order is root name first, then collision key; requireValid only checks lists
     * against these comparators and never sorts them.
     */
    private val FILE_ORDER = compareBy<ArchiveFile>({ it.logicalRoot.name }, { it.relativePath.windowsCollisionKey })
    private val DIRECTORY_ORDER =
        compareBy<ArchiveDirectory>({ it.logicalRoot.name }, { it.relativePath.windowsCollisionKey })
    /**
     * The manifest may declare more features than these; only a missing one is rejected.
     */
    private val REQUIRED_V1_FEATURES = setOf(
        ArchiveFeature.INDEPENDENT_OBJECTS,
        ArchiveFeature.FILE_EXTENTS,
        ArchiveFeature.EMPTY_DIRECTORIES,
        ArchiveFeature.WINDOWS_BASIC_METADATA,
    )

    public fun requireValid(manifest: ArchiveManifest) {
        require(manifest.schemaVersion == 1) { "Unsupported archive schema version" }
        require(manifest.formatVersion == 1) { "Unsupported archive format version" }
        require(manifest.requiredFeatures.containsAll(REQUIRED_V1_FEATURES)) { "Archive manifest omits a required v1 feature" }
        require(manifest.objects.size <= 1_000_000) { "Archive declares too many objects" }
        require(manifest.files.size <= 5_000_000) { "Archive declares too many files" }
        require(manifest.directories.size <= 1_000_000) { "Archive declares too many directories" }
        // A manifest holding only empty directories passes this check.
        require(manifest.files.isNotEmpty() || manifest.directories.isNotEmpty()) {
            "Archive must contain at least one file or directory"
        }
        // Each list is compared with a sorted copy of itself. sortedBy and sortedWith are stable,
        // so entries with equal keys keep their order and pass here; repeats are caught by the id
        // and path checks below.
        require(manifest.objects == manifest.objects.sortedBy { it.objectId.value }) { "Archive objects are not in canonical order" }
        require(manifest.files == manifest.files.sortedWith(FILE_ORDER)) { "Archive files are not in canonical order" }
        require(manifest.directories == manifest.directories.sortedWith(DIRECTORY_ORDER)) {
            "Archive directories are not in canonical order"
        }

        // associateBy keeps one object per id, so a map smaller than the list means an id was
        // repeated.
        val objectById = manifest.objects.associateBy { it.objectId }
        require(objectById.size == manifest.objects.size) { "Archive contains duplicate object ids" }
        // Each total is recomputed with sumExact under its own label and must equal the declared
        // value exactly.
        require(manifest.declaredStoredBytes == sumExact("Stored object bytes", manifest.objects.map { it.storedSizeBytes })) {
            "Declared stored byte total does not match objects"
        }
        require(manifest.declaredPlainObjectBytes == sumExact("Plain object bytes", manifest.objects.map { it.plainSizeBytes })) {
            "Declared plain object byte total does not match objects"
        }
        require(manifest.declaredFileBytes == sumExact("File bytes", manifest.files.map { it.sizeBytes })) {
            "Declared file byte total does not match files"
        }

        validatePaths(manifest.directories, manifest.files)
        val referencedObjectIds = mutableSetOf<ArchiveObjectId>()
        for (file in manifest.files) {
            validateExtents(file, objectById, referencedObjectIds)
        }
        // Set equality rejects objects that no extent points to; unknown ids were already rejected
        // inside validateExtents.
        require(referencedObjectIds == objectById.keys) { "Archive contains an unreferenced object" }

        // The digest is rebuilt from the manifest's own fields, in the canonical list order
        // enforced above, and compared with the stored one.
        val expectedDigest = archiveManifestDigest(
            schemaVersion = manifest.schemaVersion,
            formatVersion = manifest.formatVersion,
            backupId = manifest.backupId,
            gameId = manifest.gameId,
            requiredFeatures = manifest.requiredFeatures,
            objects = manifest.objects,
            directories = manifest.directories,
            files = manifest.files,
            declaredStoredBytes = manifest.declaredStoredBytes,
            declaredPlainObjectBytes = manifest.declaredPlainObjectBytes,
            declaredFileBytes = manifest.declaredFileBytes,
        )
        require(manifest.manifestSha256 == expectedDigest) { "Archive manifest digest does not match" }
    }

    /**
     * Spreads the values into checkedAdd together with the label; an empty list passes no values.
     */
    internal fun sumExact(label: String, values: List<Long>): Long = checkedAdd(label, *values.toLongArray())

    private fun validatePaths(
        directories: List<ArchiveDirectory>,
        files: List<ArchiveFile>,
    ) {
        val directoryKeys = linkedSetOf<String>()
        for (directory in directories) {
            require(
                directoryKeys.add(directory.logicalRoot.entryKey(directory.relativePath.windowsCollisionKey)),
            ) { "Archive contains a duplicate or Windows case-insensitive directory collision" }
        }

        val fileKeys = linkedSetOf<String>()
        for (file in files) {
            require(fileKeys.add(file.logicalRoot.entryKey(file.relativePath.windowsCollisionKey))) {
                "Archive contains a duplicate or Windows case-insensitive path collision"
            }
        }

        // Example: a directory and a file that both produce the key R/slot1 are rejected here.
        require(directoryKeys.intersect(fileKeys).isEmpty()) { "An archive path cannot be both a file and a directory" }
        val directoryEntries = directories.map { entry -> entry.logicalRoot to entry.relativePath.windowsCollisionKey }
        val fileEntries = files.map { entry -> entry.logicalRoot to entry.relativePath.windowsCollisionKey }
        // Every ancestor prefix of an entry must not be a file.
        for ((root, path) in directoryEntries + fileEntries) {
            // Visits each '/' in the collision key: for root R and key a/b/c.sav the prefixes R/a
            // and R/a/b must not be file keys. A key with no '/' skips the loop.
            var separator = path.indexOf('/')
            while (separator >= 0) {
                val parentKey = root.entryKey(path.substring(0, separator))
                require(parentKey !in fileKeys) { "An archive file is also used as a parent directory" }
                separator = path.indexOf('/', separator + 1)
            }
        }
    }

    private fun ArchiveLogicalRoot.entryKey(path: String): String = "${name}/$path"

    private fun validateExtents(
        file: ArchiveFile,
        objectById: Map<ArchiveObjectId, ArchiveObject>,
        referencedObjectIds: MutableSet<ArchiveObjectId>,
    ) {
        // cursor holds the end of the previous extent, so extents must be listed in file-offset
        // order and meet end to end. Example: a 10-byte file with extents at offset 0 length 4,
        // then offset 4 length 6, moves cursor to 4 and then to 10, matching its size.
        var cursor = 0L
        for (extent in file.extents) {
            val sourceObject = requireNotNull(objectById[extent.objectId]) { "Archive extent references an unknown object" }
            referencedObjectIds += extent.objectId
            require(extent.fileOffset == cursor) { "Archive file extents overlap or leave an undeclared hole" }
            val objectEnd = checkedAdd("Object extent end", extent.objectPlainOffset, extent.length)
            // The bound is the object's plain size, not its stored size.
            require(objectEnd <= sourceObject.plainSizeBytes) { "Archive extent exceeds its object" }
            cursor = checkedAdd("File extent end", extent.fileOffset, extent.length)
            require(cursor <= file.sizeBytes) { "Archive extent exceeds its file" }
        }
        // With no extents cursor stays 0, so only a zero-byte file passes.
        require(cursor == file.sizeBytes) { "Archive extents do not exactly cover the file" }
    }
}
