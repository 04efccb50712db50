/*
 * Checks whether an archive manifest for the given files, directories and object layouts would
 * encode within a byte limit, without needing real content. fits first rejects cheaply with a
 * per-entry lower bound. Only if that passes does it build a full ArchiveManifest with sequential
 * placeholder objects, route each fragment into its file's extent list, and measure the JSON
 * encoding.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.archive.ArchiveCompression
import dev.obnofen.core.backup.archive.ArchiveDirectory
import dev.obnofen.core.backup.archive.ArchiveExtent
import dev.obnofen.core.backup.archive.ArchiveFile
import dev.obnofen.core.backup.archive.ArchiveLogicalRoot
import dev.obnofen.core.backup.archive.ArchiveManifest
import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.data.transfer.ArchiveManifestJson

internal object LazyArchiveManifestPreflight {
    /**
     * Fixed digest given to every non-empty file; only the encoded length is measured, so any
     * well-formed 64-hex-digit value serves.
     */
    private val placeholderFileDigest = Sha256Digest.parse("1".repeat(64))

    fun fits(
        request: CaltaniaGameArchivePlanRequest,
        files: List<LazyManifestFileShape>,
        directories: List<ArchiveDirectory>,
        specs: List<LazyObjectSpec>,
        maximumBytes: Int,
    ): Boolean {
        // Limits from 1 byte to 16 MiB (16 × 1024 × 1024) are accepted; anything else throws
        // IllegalArgumentException.
        require(maximumBytes in 1..16_777_216)
        val extentCount = specs.sumOf { it.fragments.size.toLong() }
        // Lower bound in bytes per entry, so an oversized layout is rejected before the manifest
        // is built. Example: 2 files, 1 directory and 1 spec with 3 fragments give 400 + 100 + 300
        // + 300 = 1100, so a limit of 1000 returns false at once.
        val minimumBytes = files.size * 200L + directories.size * 100L + specs.size * 300L + extentCount * 100L
        if (minimumBytes > maximumBytes) return false
        // Placeholder object ids are sequential digests so the manifest has a realistic encoded size.
        val objects = specs.mapIndexed { index, spec ->
            val digest = Sha256Digest.parse((index + 1).toString(16).padStart(64, '0'))
            ArchiveObject(
                objectId = ArchiveObjectId(digest.value),
                compression = ArchiveCompression.NONE,
                storedSizeBytes = spec.plainBytes,
                plainSizeBytes = spec.plainBytes,
                storedSha256 = digest,
                plainSha256 = digest,
            )
        }
        // One extent list per file, indexed like files; a fragment whose fileIndex falls outside
        // files throws IndexOutOfBoundsException.
        val extents = MutableList(files.size) { mutableListOf<ArchiveExtent>() }
        specs.forEachIndexed { objectIndex, spec ->
            val objectId = objects[objectIndex].objectId
            spec.fragments.forEach { fragment ->
                extents[fragment.fileIndex] += ArchiveExtent(
                    objectId = objectId,
                    objectPlainOffset = fragment.objectOffset,
                    fileOffset = fragment.fileOffset,
                    length = fragment.length,
                )
            }
        }
        // Empty files get the empty-content digest; all others share the fixed digest.
        val manifestFiles = files.mapIndexed { index, file ->
            ArchiveFile(
                logicalRoot = ArchiveLogicalRoot.GAME_FILES,
                relativePath = file.path,
                sizeBytes = file.sizeBytes,
                sha256 = if (file.sizeBytes == 0L) Sha256Digest.EMPTY_CONTENT else placeholderFileDigest,
                extents = extents[index],
                modifiedAtEpochMillis = file.modifiedAtEpochMillis,
            )
        }
        val manifest = ArchiveManifest.create(
            request.backupId,
            request.gameId,
            objects,
            manifestFiles,
            directories = directories,
        )
        return try {
            ArchiveManifestJson.encode(manifest).size <= maximumBytes
        } catch (failure: IllegalArgumentException) {
            // Only the encoder's metadata-bound error counts as not fitting; any other
            // IllegalArgumentException propagates.
            if (failure.message == "Encoded archive manifest exceeds the v1 metadata bound") false else throw failure
        }
    }
}
