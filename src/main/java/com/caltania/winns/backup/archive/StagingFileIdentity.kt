/*
 * Records the size, modification time and file key of a regular file without following links, plus
 * the Unix device, inode and change time where the platform offers them. requireUnchanged rereads
 * these values and compares all six through data-class equality.
 */
package com.caltania.winns.backup.archive

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime

/** Identity of a staged regular file, used to check that it has not been replaced or changed. */
internal data class StagingFileIdentity(
    val sizeBytes: Long,
    private val lastModifiedTime: FileTime,
    val fileKey: String?,
    val unixDevice: Long?,
    val unixInode: Long?,
    private val unixChangeTime: FileTime?,
) {
    /**
     * If the path is gone or is no longer a regular file, read fails before any comparison; a
     * differing value throws IllegalArgumentException.
     */
    fun requireUnchanged(path: Path) {
        require(read(path) == this) { "Staging object identity changed" }
    }

    companion object {
        fun read(path: Path): StagingFileIdentity {
            val options = arrayOf(LinkOption.NOFOLLOW_LINKS)
            val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, *options)
            require(attributes.isRegularFile && !attributes.isSymbolicLink)
            // Where the unix view is unsupported or the read fails, the three Unix fields stay
            // null, and both sides then match on the basic attributes alone.
            val unix = runCatching {
                Files.readAttributes(path, "unix:dev,ino,ctime", LinkOption.NOFOLLOW_LINKS)
            }.getOrNull()
            return StagingFileIdentity(
                sizeBytes = attributes.size(),
                lastModifiedTime = attributes.lastModifiedTime(),
                fileKey = attributes.fileKey()?.toString(),
                unixDevice = (unix?.get("dev") as? Number)?.toLong(),
                unixInode = (unix?.get("ino") as? Number)?.toLong(),
                unixChangeTime = unix?.get("ctime") as? FileTime,
            )
        }
    }
}
