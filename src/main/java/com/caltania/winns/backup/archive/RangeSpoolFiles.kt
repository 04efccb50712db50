/*
 * Hands out temporary sibling files beside an owner staging file, one per byte range of a larger
 * object, and admits each range only if it fits all of the rules in create. Callers create a part,
 * may register a cleanup callback for it, and later either unregister it or discard every part of
 * the owner. Discard runs the registered callbacks before deleting any file. Every method
 * synchronizes on the object, which guards the shared active and prepareDiscard maps.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.data.transfer.ArchiveRestoreStorageSpaceRequired
import dev.obnofen.data.transfer.ArchiveRestoreStorageSpaceRequiredException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID

internal object RangeSpoolFiles {
    /**
     * This cap counts the full lengths of an owner's ranges, written or not; the second cap limits
     * the number of parts per owner.
     */
    private const val MaxOutstandingBytes: Long = 512L * 1024 * 1024
    private const val MaxConcurrentRanges = 64

    // Free space kept on top of the bytes still to be written.
    private const val OutstandingMetadataBytes: Long = 24L * 1024 * 1024
    /**
     * Maps each owner to its parts, and each part to the range it holds, kept in insertion order.
     */
    private val active = linkedMapOf<Path, MutableMap<Path, ArchiveByteRange>>()
    private val prepareDiscard = linkedMapOf<Path, () -> Unit>()

    @Synchronized
    fun create(
        owner: Path,
        range: ArchiveByteRange,
        objectSizeBytes: Long,
        usableSpaceBytes: (Path) -> Long,
    ): Path {
        val ownerLength = StagingFileIdentity.read(owner).sizeBytes
        // A new range must start at or past the owner's current length and end within the object.
        require(
            range.offsetBytes >= ownerLength &&
                Math.addExact(range.offsetBytes, range.lengthBytes) <= objectSizeBytes,
        )
        val current = active[owner].orEmpty()
        require(current.size < MaxConcurrentRanges)
        // Ranges spooled for the same owner must not overlap.
        require(
            current.values.none { value ->
                range.offsetBytes < value.offsetBytes + value.lengthBytes &&
                    value.offsetBytes < range.offsetBytes + range.lengthBytes
            },
        )
        val pendingBytes = Math.addExact(current.values.sumOf { it.lengthBytes }, range.lengthBytes)
        require(pendingBytes <= MaxOutstandingBytes)
        require(Math.addExact(ownerLength, pendingBytes) <= objectSizeBytes)
        val outstanding = current.entries.fold(0L) { bytes, (path, value) ->
            val length = StagingFileIdentity.read(path).sizeBytes
            // A part that has shrunk below zero or grown past its range makes creation fail.
            require(length in 0..value.lengthBytes) { "Range spool length changed" }
            bytes + (value.lengthBytes - length)
        }
        // For example, an existing 10 MiB part with 4 MiB written adds 6 MiB, and a new 8 MiB
        // range then needs 6 + 8 + 24 = 38 MiB.
        val requiredSpace = Math.addExact(outstanding, range.lengthBytes + OutstandingMetadataBytes)
        val usableSpace = usableSpaceBytes(owner).coerceAtLeast(0)
        if (usableSpace < requiredSpace) {
            throw ArchiveRestoreStorageSpaceRequiredException(
                ArchiveRestoreStorageSpaceRequired(
                    requiredSpace,
                    usableSpace,
                ),
            )
        }
        // The random suffix keeps repeated requests for the same range distinct, and the "range-"
        // infix is what discard matches.
        val part = owner.resolveSibling(
            "${owner.fileName}.range-${range.offsetBytes}-${range.lengthBytes}-${UUID.randomUUID()}.tmp",
        ).normalize()
        require(part.parent == owner.parent)
        // The part is tracked only after the file exists; createFile fails if the name is already
        // taken.
        Files.createFile(part)
        active.getOrPut(owner) { linkedMapOf() }[part] = range
        return part
    }

    @Synchronized
    fun registerCleanup(
        owner: Path,
        part: Path,
        cleanup: () -> Unit,
    ) {
        require(active[owner]?.containsKey(part) == true)
        // Registering a second cleanup for the same part fails.
        check(prepareDiscard.put(part, cleanup) == null)
    }

    @Synchronized
    fun unregister(
        owner: Path,
        part: Path,
    ) {
        prepareDiscard.remove(part)
        active[owner]?.remove(part)
        // Removing the owner's last part drops the owner entry, so the inactivity checks pass.
        if (active[owner]?.isEmpty() == true) {
            active.remove(owner)
        }
    }

    @Synchronized
    fun discard(
        owner: Path,
        requireInactive: Boolean,
    ) {
        if (requireInactive) {
            require(active[owner].isNullOrEmpty()) { "Range worker is still active" }
        }
        var failure: Throwable? = null
        // Each part must have a registered cleanup, or discard fails; with requireInactive set
        // there are no parts here.
        active[owner]?.keys?.forEach { part ->
            try {
                requireNotNull(prepareDiscard[part]).invoke()
            } catch (exception: Throwable) {
                failure?.addSuppressed(exception) ?: run { failure = exception }
            }
        }
        // The first failure is thrown with the later failures suppressed, and nothing is deleted.
        failure?.let { throw it }
        val prefix = "${owner.fileName}.range-"
        var removed = false
        // Deletion matches the prefix on disk, so it also removes matching files that are not
        // tracked in active.
        Files.newDirectoryStream(owner.parent).use { entries ->
            entries.forEach { part ->
                if (part.fileName.toString().startsWith(prefix)) {
                    require(part.parent == owner.parent)
                    ArchivePathSafety.requireExistingRegularFile(part)
                    Files.delete(part)
                    removed = true
                }
            }
        }
        active.remove(owner)?.keys?.forEach(prepareDiscard::remove)
        if (removed) {
            // Syncing the directory makes the deletions durable, and it happens only when a file
            // was removed.
            FileChannel.open(owner.parent, StandardOpenOption.READ).use { it.force(true) }
        }
    }

    @Synchronized
    fun requireInactiveTask(taskDirectory: Path) {
        // Owners are matched by exact parent-path equality with taskDirectory.
        require(
            active.all { (owner, parts) ->
                owner.parent != taskDirectory || parts.isEmpty()
            },
        ) { "Range worker is still active" }
    }
}
