/*
 * Walks a tree and records relative subdirectory and file paths into the caller's sets. It throws
 * on a symbolic link, an unlisted file, a size other than the exact expected one, or a digest that
 * differs from the manifest's SHA-256 value.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.archive.ArchiveFile

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** Checks every file under [root] against the archive manifest, hashing its contents. */
internal class TreeVerifyVisitor(
    private val root: Path,
    private val observedDirectories: LinkedHashSet<String>,
    private val expectedFiles: Map<String, ArchiveFile>,
    private val observedFiles: LinkedHashSet<String>,
    private val progress: CommitProgressReporter?,
) : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(dir: Path, attributes: BasicFileAttributes): FileVisitResult {
        require(attributes.isDirectory && !attributes.isSymbolicLink)
        if (dir != root) observedDirectories += portableRelative(root, dir)
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
        require(attributes.isRegularFile && !attributes.isSymbolicLink)
        val relative = portableRelative(root, file)
        val expected = requireNotNull(expectedFiles[relative])
        // Size is checked before hashing, so a wrong-length file fails without being read; unlike
        // the candidate check, a shorter file also fails here.
        require(attributes.size() == expected.sizeBytes)
        // Read progress goes to the reporter only when one was given.
        val digest = hashFile(file) { bytes -> progress?.bytesRead(bytes) }
        require(digest == expected.sha256.value)
        observedFiles += relative
        // A file counts as completed only after both its size and its digest match.
        progress?.itemCompleted(); return FileVisitResult.CONTINUE
    }

    /**
     * An unreadable entry rethrows its IOException, which ends the walk.
     */
    override fun visitFileFailed(file: Path, error: IOException): FileVisitResult = throw error
}
