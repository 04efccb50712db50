/*
 * Walks a directory tree and sums bytes per storage bucket, using the caller's classify function
 * to map each root-relative path to a bucket. Each directory and non-link file is measured through
 * the usage probe; when the probe throws, a size taken from the file attributes is used and the
 * bucket is flagged as estimated. Entries that share an identity are counted once across the whole
 * walk. Entries that cannot be read, and totals that overflow, flag their bucket as partial.
 * Symbolic links are never followed.
 */
package com.caltania.winns.storage

import java.io.IOException
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

class StorageTreeScanner(
    private val usageProbe: StorageEntryUsageProbe,
) {
    fun scan(
        root: Path,
        classify: (Path) -> StorageBucket,
    ): StorageTreeScanResult {
        // Every bucket starts at zero, so getValue below cannot throw and the result lists all
        // buckets.
        val bytesByBucket = StorageBucket.entries.associateWith { 0L }.toMutableMap()
        val partialBuckets = linkedSetOf<StorageBucket>()
        val estimatedBuckets = linkedSetOf<StorageBucket>()
        // Shared by the whole walk; the duplicate check runs before the estimated flag and the
        // addition, so a repeated entry neither marks its bucket nor adds bytes.
        val seenIdentities = linkedSetOf<String>()

        // A missing root gives all zeros with no partial flags; with NOFOLLOW_LINKS a dangling
        // link still counts as present.
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return StorageTreeScanResult(bytesByBucket, partialBuckets, estimatedBuckets)
        }

        // No visit options means links are not followed, and the maximum depth lets the walk reach
        // every level.
        Files.walkFileTree(
            root,
            emptySet<FileVisitOption>(),
            Int.MAX_VALUE,
            object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(
                    directory: Path,
                    attributes: BasicFileAttributes,
                ): FileVisitResult {
                    // Skipping the subtree keeps a link's target from being counted.
                    if (attributes.isSymbolicLink) return FileVisitResult.SKIP_SUBTREE
                    record(directory, attributes)
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(
                    file: Path,
                    attributes: BasicFileAttributes,
                ): FileVisitResult {
                    // Symbolic links themselves add no bytes.
                    if (!attributes.isSymbolicLink) record(file, attributes)
                    return FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(
                    file: Path,
                    error: IOException,
                ): FileVisitResult {
                    // Unreadable entries add no bytes, so their bucket's total may be too low.
                    partialBuckets += classify(safeRelative(root, file))
                    return FileVisitResult.CONTINUE
                }

                private fun record(path: Path, attributes: BasicFileAttributes) {
                    val relative = safeRelative(root, path)
                    val bucket = classify(relative)
                    // If the probe fails, a regular file falls back to its reported size and
                    // anything else counts zero; the file key, when present, still serves for the
                    // duplicate check.
                    val usage = runCatching { usageProbe.read(path, attributes) }.getOrElse {
                        estimatedBuckets += bucket
                        StorageEntryUsage(
                            allocatedBytes = if (attributes.isRegularFile) attributes.size() else 0L,
                            identity = attributes.fileKey()?.toString(),
                            isExact = false,
                        )
                    }
                    // Entries sharing an identity (e.g. hard links) are only counted once
                    val identity = usage.identity ?: "path:${path.toAbsolutePath().normalize()}"
                    if (!seenIdentities.add(identity)) return
                    if (!usage.isExact) estimatedBuckets += bucket
                    // For example, a total of Long.MAX_VALUE minus 10 plus 20 bytes clamps to
                    // Long.MAX_VALUE and marks the bucket partial, because the true total is
                    // unknown.
                    val newTotal = addSaturated(bytesByBucket.getValue(bucket), usage.allocatedBytes)
                    if (newTotal == Long.MAX_VALUE) partialBuckets += bucket
                    bytesByBucket[bucket] = newTotal
                }
            },
        )
        return StorageTreeScanResult(bytesByBucket, partialBuckets, estimatedBuckets)
    }

    /**
     * If relativizing fails, classify gets the file name, or the whole path when there is no name.
     */
    private fun safeRelative(root: Path, path: Path): Path =
        runCatching { root.toAbsolutePath().normalize().relativize(path.toAbsolutePath().normalize()) }
            .getOrElse { path.fileName ?: path }

    // Clamps to Long.MAX_VALUE on overflow
    private fun addSaturated(left: Long, right: Long): Long =
        runCatching { Math.addExact(left, right) }.getOrElse { Long.MAX_VALUE }
}
