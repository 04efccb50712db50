/*
 * Walks a candidate directory tree and records, into the caller's sets, the relative paths of each
 * subdirectory below the root and each regular file. The walk aborts by exception on a symbolic
 * link, on a file missing from expectedFiles or on a file larger than its expected size.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.archive.ArchiveFile

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

internal class CandidateShapeVisitor(
    private val candidate: Path,
    private val observedDirectories: LinkedHashSet<String>,
    private val expectedFiles: Map<String, ArchiveFile>,
    private val observedFiles: LinkedHashSet<String>,
) : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(dir: Path, attributes: BasicFileAttributes): FileVisitResult {
        require(attributes.isDirectory && !attributes.isSymbolicLink)
        // The root itself is not recorded, so an empty candidate yields no directories.
        if (dir != candidate) observedDirectories += portableRelative(candidate, dir)
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
        require(attributes.isRegularFile && !attributes.isSymbolicLink)
        val relative = portableRelative(candidate, file)
        val expected = requireNotNull(expectedFiles[relative])
        // A file shorter than expected still passes, so a partly written candidate keeps a valid
        // shape.
        require(attributes.size() <= expected.sizeBytes)
        observedFiles += relative
        return FileVisitResult.CONTINUE
    }

    override fun visitFileFailed(file: Path, error: IOException): FileVisitResult = throw error
}
