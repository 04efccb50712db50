/*
 * Deletes a directory tree during a file walk: each file is removed when visited, and each
 * directory after its contents. A failed require on a symbolic link or non-regular entry aborts
 * the walk.
 */
package com.caltania.winns.backup.archive

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

private class DeleteOwnedTreeVisitor: SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(dir: Path, attributes: BasicFileAttributes): FileVisitResult {
        require(attributes.isDirectory && !attributes.isSymbolicLink)
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
        require(attributes.isRegularFile && !attributes.isSymbolicLink)
        Files.delete(file)
        return FileVisitResult.CONTINUE
    }

    override fun postVisitDirectory(
        dir: Path,
        error: IOException?,
    ): FileVisitResult {
        // Rethrow an error from iterating this directory, so the walk stops before trying to
        // delete a directory that may still hold entries.
        if (error != null) {
            throw error
        }
        Files.delete(dir)
        return FileVisitResult.CONTINUE
    }
}
