/*
 * Captures a fingerprint of a path without following links, combining its basic attributes with
 * optional Unix device, inode, change time and link count. The first read overload fetches the
 * basic attributes itself, while the second takes attributes already read, rejects symbolic links
 * and special files, and then builds the record. Data-class equality covers every field, including
 * the private FileTime, so two reads compare unequal if any captured attribute differs.
 */
package com.caltania.winns.backup.archive

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime

internal data class SourceFileIdentity(
    val regularFile: Boolean,
    val directory: Boolean,
    val sizeBytes: Long,
    val modifiedAtMillis: Long,
    private val lastModifiedTime: FileTime,
    val fileKey: String?,
    val unixDevice: Long?,
    val unixInode: Long?,
    val unixChangeTime: FileTime?,
    val hardLinkCount: Long?,
) {
    companion object {
        @Throws(IOException::class)
        fun read(path: Path): SourceFileIdentity = read(
            path = path,
            basic = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS),
        )

        /**
         * These checks run before the Unix lookup, so a link or special file is rejected without
         * any further attribute reads.
         */
        fun read(path: Path, basic: BasicFileAttributes): SourceFileIdentity {
            if (basic.isSymbolicLink) rejectPlan(CaltaniaGameArchivePlanFailure.SYMBOLIC_LINK)
            if (!basic.isRegularFile && !basic.isDirectory) {
                rejectPlan(CaltaniaGameArchivePlanFailure.SPECIAL_FILE)
            }
            // Unix attributes are optional; file systems without the "unix" view yield null fields.
            val unix = runCatching {
                Files.readAttributes(
                    path,
                    "unix:dev,ino,nlink,ctime",
                    LinkOption.NOFOLLOW_LINKS,
                )
            }.getOrNull()
            return SourceFileIdentity(
                regularFile = basic.isRegularFile,
                directory = basic.isDirectory,
                sizeBytes = if (basic.isRegularFile) basic.size() else 0L,
                modifiedAtMillis = basic.lastModifiedTime().toMillis(),
                lastModifiedTime = basic.lastModifiedTime(),
                fileKey = basic.fileKey()?.toString(),
                unixDevice = (unix?.get("dev") as? Number)?.toLong(),
                unixInode = (unix?.get("ino") as? Number)?.toLong(),
                unixChangeTime = unix?.get("ctime") as? FileTime,
                hardLinkCount = (unix?.get("nlink") as? Number)?.toLong(),
            )
        }
    }
}
