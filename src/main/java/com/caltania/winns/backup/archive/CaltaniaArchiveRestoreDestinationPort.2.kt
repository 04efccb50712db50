package com.caltania.winns.backup.archive

import android.system.Os
import android.system.OsConstants
import dev.obnofen.core.backup.Sha256Digest
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

// Resolves a '/'-separated portable path strictly below root; the root itself is rejected.
private fun resolvePortable(root: Path, value: String): Path {
    val rootPath = root.toAbsolutePath().normalize()
    val resolved = value.split('/').fold(rootPath) { current, segment ->
        current.resolve(segment)
    }.toAbsolutePath().normalize()
    // Normalizing happens only after all segments are joined, so '..' segments that climb above
    // root, or a value that collapses to root, fail this check with IllegalArgumentException.
    require(resolved.startsWith(rootPath) && resolved != rootPath)
    return resolved
}

internal fun directoryBookmark(path: Path, scheme: RestoreDirectoryBookmarkScheme): String {
    val normalized = path.toAbsolutePath().normalize()
    ArchivePathSafety.requireExistingDirectory(normalized)
    ArchivePathSafety.requireNoSymlinkComponents(normalized)
    val attributes = Files.readAttributes(
        normalized,
        BasicFileAttributes::class.java,
        LinkOption.NOFOLLOW_LINKS,
    )
    // A null or blank file key is rejected, because the bookmark has nothing stable to identify
    // the directory by.
    val fileKey = attributes.fileKey()?.toString()?.takeIf(String::isNotBlank)
        ?: throw IllegalArgumentException("Directory has no stable file identity")
    val bytes = ByteArrayOutputStream().also { sink ->
        DataOutputStream(sink).use { output ->
            output.writeUTF(
                when (scheme) {
                    RestoreDirectoryBookmarkScheme.LEGACY_VOLATILE_V1 -> "WINNS_DIRECTORY_BOOKMARK_V1"
                    RestoreDirectoryBookmarkScheme.STABLE_DEVICE_INODE_V2 -> "WINNS_DIRECTORY_BOOKMARK_V2"
                },
            )
            // The absolute path is hashed too, so reaching the same directory through a different
            // path gives a different bookmark.
            output.writeUTF(normalized.toString())
            output.writeUTF(fileKey)
            // Only V1 mixes in the creation time, so V1 and V2 digests of one directory never
            // match.
            if (scheme == RestoreDirectoryBookmarkScheme.LEGACY_VOLATILE_V1) {
                output.writeLong(attributes.creationTime().toMillis())
            }
        }
    }.toByteArray()
    return Sha256Digest.ofBytes(bytes)
}

internal fun androidDeviceInodeBookmark(path: Path): String {
    val normalized = path.toAbsolutePath().normalize()
    ArchivePathSafety.requireExistingDirectory(normalized)
    ArchivePathSafety.requireNoSymlinkComponents(normalized)
    // lstat does not follow a symlink at the final component, so the mode check sees the entry
    // itself.
    val status = Os.lstat(normalized.toString())
    require(OsConstants.S_ISDIR(status.st_mode)) { "Directory identity target is not a directory" }
    val bytes = ByteArrayOutputStream().also { sink ->
        DataOutputStream(sink).use { output ->
            output.writeUTF("WINNS_DIRECTORY_BOOKMARK_V2")
            output.writeUTF(normalized.toString())
            output.writeLong(status.st_dev)
            output.writeLong(status.st_ino)
        }
    }.toByteArray()
    return Sha256Digest.ofBytes(bytes)
}
