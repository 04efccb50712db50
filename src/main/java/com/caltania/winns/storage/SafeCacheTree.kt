/*
 * Scans a cache directory tree without following symbolic links, recording each entry's stable
 * identity, size and modification time. It then deletes that tree only while every recorded entry
 * and ancestor still matches. snapshot first captures the chain of directories from an anchor down
 * to the root, then walks depth-first under scan limits, rechecking the ancestors before each
 * entry. delete replays the snapshot children-first, verifying ancestors, enclosing directories
 * and the entry itself just before each removal, and stops at the first mismatch or error. measure
 * is a separate best-effort byte total.
 */
package com.caltania.winns.storage

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * The default identity throws when the file system gives no fileKey, and counts the size only for
 * regular files, so directories allocate 0. beforeDelete receives the snapshot root before any
 * checks run.
 */
internal class SafeCacheTree(
    private val identity: (Path, BasicFileAttributes) -> CacheFileIdentity = { _, attributes ->
        CacheFileIdentity(
            requireNotNull(attributes.fileKey()) { "Stable file identity unavailable" }.toString(),
            if (attributes.isRegularFile) attributes.size() else 0L,
        )
    },
    private val beforeDelete: (Path) -> Unit = {},
) {
    data class Entry(val path: Path, val key: String, val directory: Boolean, val size: Long, val modifiedMillis: Long, val allocatedBytes: Long)

    data class Snapshot(
        val anchor: Path,
        val ancestors: List<Entry>,
        val entries: List<Entry>,
    ) {
        /**
         * Counts non-directory entries once per key, so hard-linked aliases add their bytes once,
         * and the total saturates instead of wrapping.
         */
        val bytes: Long get() = entries.filterNot { it.directory }.distinctBy { it.key }.fold(0L) { total, entry -> total.addCacheBytes(entry.allocatedBytes) }
    }

    data class Deletion(val removedBytes: Long, val deletedFiles: Int, val complete: Boolean)

    // Attributes are read without following links. Symlinks, special files and blank identity keys
    // throw, and a negative allocation is clamped to zero.
    fun entry(path: Path): Entry {
        val attrs = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        if (attrs.isSymbolicLink || (!attrs.isDirectory && !attrs.isRegularFile)) throw IOException("Unsupported cache entry")
        val stableIdentity = identity(path, attrs)
        if (stableIdentity.key.isBlank()) throw IOException("Missing cache identity")
        return Entry(path, stableIdentity.key, attrs.isDirectory, attrs.size(), attrs.lastModifiedTime().toMillis(), stableIdentity.allocatedBytes.coerceAtLeast(0L))
    }

    fun ancestors(
        anchor: Path,
        root: Path,
    ): List<Entry> {
        // For example, anchor /a and root /a/b/c give entries for /a, /a/b and /a/b/c, and every
        // one of them must be a directory.
        require(anchor.isAbsolute && root.isAbsolute && root.startsWith(anchor))
        val result = mutableListOf(entry(anchor))
        var current = anchor
        for (part in anchor.relativize(root)) {
            current = current.resolve(part)
            result += entry(current)
        }
        if (result.any { !it.directory }) throw IOException("Cache parent is not a directory")
        return result
    }

    fun snapshot(anchor: Path, root: Path): Snapshot {
        val ancestors = ancestors(anchor, root)
        val entries = mutableListOf<Entry>()
        fun visit(path: Path, depth: Int) {
            // The limits are checked before an entry is added, so a snapshot holds at most 100,000
            // entries and a depth of at most 128.
            if (depth > SCAN_DEPTH_LIMIT || entries.size >= SCAN_ENTRY_LIMIT) throw IOException("Cache tree exceeds scan limit")
            // Rechecking the ancestors before every entry aborts the scan if a parent directory
            // was swapped during the walk.
            verifyParents(ancestors)
            val item = entry(path)
            // The entry is added before its children, so the list is pre-order and its first entry
            // is the root.
            entries += item
            if (item.directory) {
                Files.newDirectoryStream(path).use { children -> children.forEach { visit(it, depth + 1) } }
            }
            // Verified after the children are scanned, so a change to the entry during the scan
            // throws.
            verify(item)
        }
        visit(root, 0)
        verifyParents(ancestors)
        return Snapshot(anchor, ancestors, entries)
    }

    // Returns 0 for a missing root. Walk errors, unreadable files and identity failures are all
    // ignored, so the result is the bytes counted so far, with each key counted once.
    fun measure(root: Path): Long {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return 0L
        var bytes = 0L
        val seen = linkedSetOf<String>()
        runCatching {
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (attrs.isRegularFile && !attrs.isSymbolicLink) {
                        runCatching {
                            entry(file).let { item ->
                                if (seen.add(item.key)) bytes = bytes.addCacheBytes(item.allocatedBytes)
                            }
                        }
                    }
                    return FileVisitResult.CONTINUE
                }
                override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
            })
        }
        return bytes
    }

    // Failures in the initial checks propagate, and an empty snapshot throws at first(). Once
    // deletion starts, any exception returns the partial counts with complete=false.
    fun delete(snapshot: Snapshot): Deletion {
        beforeDelete(snapshot.entries.first().path)
        verifyParents(snapshot.ancestors)
        snapshot.entries.forEach(::verify)
        val directories = snapshot.entries.filter { it.directory }.associateBy { it.path }
        var removed = 0L
        var files = 0
        // Count each file key once so deleting two hard-linked aliases of the same bytes does not
        // inflate the removed byte count.
        val freedInodes = linkedSetOf<String>()
        try {
            // Reversed pre-order removes children before their parent, so each directory is empty
            // when it is deleted.
            for (entry in snapshot.entries.asReversed()) {
                verifyParents(snapshot.ancestors)
                var parent = entry.path.parent
                // A/B/C must verify B before C can be the final component of a swapped replacement.
                while (parent != null && parent.startsWith(snapshot.entries.first().path)) {
                    // Only directories recorded in the snapshot are checked. The loop stops above
                    // the snapshot root.
                    directories[parent]?.let(::verify)
                    parent = parent.parent
                }
                verify(entry)
                Files.delete(entry.path)
                // files counts every deleted path, including hard-link aliases, while removed adds
                // each key's bytes only once.
                if (!entry.directory) {
                    files += 1
                    if (freedInodes.add(entry.key)) removed = removed.addCacheBytes(entry.allocatedBytes)
                }
            }
            return Deletion(removed, files, complete = true)
        } catch (_: Exception) {
            return Deletion(removed, files, complete = false)
        }
    }

    fun verifyParents(entries: List<Entry>) {
        entries.forEach { expected ->
            val current = entry(expected.path)
            // Throws when a listed path is no longer a directory with its recorded key.
            if (!current.directory || current.key != expected.key) throw IOException("Cache parent changed")
        }
    }

    private fun verify(expected: Entry) {
        val current = entry(expected.path)
        // Directories are compared only by key and type, because their size and modification time
        // change as their children are deleted. Files must also keep their size and modification
        // time.
        if (current.key != expected.key || current.directory != expected.directory || !current.directory && (current.size != expected.size || current.modifiedMillis != expected.modifiedMillis)) throw IOException("Cache entry changed")
    }

    private companion object {
        const val SCAN_DEPTH_LIMIT = 128
        const val SCAN_ENTRY_LIMIT = 100_000
    }
}
